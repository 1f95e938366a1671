// Stand-in for Firebase Dynamic Links' DynamicLink: builds the long link (domain prefix + link parameters) locally.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds long dynamic links locally as the domain prefix plus query parameters; the parameter
 * builders fill maps that the link builder merges, so a later setter overwrites an earlier value
 * of the same name.
 */
public final class DynamicLink {
    private DynamicLink() {
    }

    public static final class Builder {
        private final Map<String, String> parameters = new LinkedHashMap<>();
        private String domainUriPrefix;

        Builder() {
        }

        public Builder setLink(Uri link) {
            parameters.put("link", link.toString());
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            parameters.putAll(androidParameters.parameters);
            return this;
        }

        public Builder setIosParameters(IosParameters iosParameters) {
            parameters.putAll(iosParameters.parameters);
            return this;
        }

        public Builder setGoogleAnalyticsParameters(GoogleAnalyticsParameters googleAnalyticsParameters) {
            parameters.putAll(googleAnalyticsParameters.parameters);
            return this;
        }

        /**
         * The suffix option is ignored and no service is called: the task is already complete and
         * holds the long link, where the library asks the service for a shortened one.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            Uri.Builder longLink = Uri.parse(domainUriPrefix).buildUpon();
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                longLink.appendQueryParameter(parameter.getKey(), parameter.getValue());
            }
            return Tasks.forResult(new ShortDynamicLink(longLink.build()));
        }
    }

    public static final class AndroidParameters {
        final Map<String, String> parameters = new LinkedHashMap<>();

        public static final class Builder {
            private final AndroidParameters built = new AndroidParameters();

            public Builder(String packageName) {
                built.parameters.put("apn", packageName);
            }

            public AndroidParameters build() {
                return built;
            }
        }
    }

    public static final class IosParameters {
        final Map<String, String> parameters = new LinkedHashMap<>();

        public static final class Builder {
            private final IosParameters built = new IosParameters();

            public Builder(String bundleId) {
                built.parameters.put("ibi", bundleId);
            }

            public Builder setAppStoreId(String appStoreId) {
                built.parameters.put("isi", appStoreId);
                return this;
            }

            public IosParameters build() {
                return built;
            }
        }
    }

    public static final class GoogleAnalyticsParameters {
        final Map<String, String> parameters = new LinkedHashMap<>();

        public static final class Builder {
            private final GoogleAnalyticsParameters built = new GoogleAnalyticsParameters();

            public Builder setSource(String source) {
                built.parameters.put("utm_source", source);
                return this;
            }

            public Builder setMedium(String medium) {
                built.parameters.put("utm_medium", medium);
                return this;
            }

            public Builder setCampaign(String campaign) {
                built.parameters.put("utm_campaign", campaign);
                return this;
            }

            public GoogleAnalyticsParameters build() {
                return built;
            }
        }
    }
}
