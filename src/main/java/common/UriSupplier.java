package common;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Parcelable;

/**
 * Tells where a test video is read from: a Uri, or else an AssetFileDescriptor. Each returns null
 * when it has no answer for the key.
 */
public interface UriSupplier extends Parcelable {

    Uri getUri(Context context, String key);

    AssetFileDescriptor getAssetFileDescriptor(Context context, String key);
}
