/*
 * Bundles a scenario text with its list of questions so that it can travel in a Parcel.
 * findByAcceptedId maps a bank question's accepted id back to the matching question of the case
 * study.
 */
package casestudies;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A case study: its scenario and its questions, each tied to a bank question by accepted_id.
 */
public class CaseStudy implements Parcelable {
    private final String scenario;
    private final List<CaseStudyAnswer> answers;

    public CaseStudy(String scenario, List<CaseStudyAnswer> answers) {
        this.scenario = scenario;
        // The list is kept as passed, not copied, so later changes by the caller show through
        // getAnswers.
        this.answers = answers;
    }

    public String getScenario() {
        return scenario;
    }

    public List<CaseStudyAnswer> getAnswers() {
        return answers;
    }

    /**
     * Returns null when no question of this case study has the accepted id.
     */
    public CaseStudyAnswer findByAcceptedId(String acceptedId) {
        for (CaseStudyAnswer answer : answers) {
            // TextUtils.equals treats two nulls as equal, so a null id matches an answer whose
            // accepted id is null. With duplicates, the first match in list order is returned.
            if (TextUtils.equals(answer.getAcceptedId(), acceptedId)) {
                return answer;
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(scenario);
        // The scenario is written first, then the answers. createFromParcel reads them in the same
        // order, so the two methods must change together.
        dest.writeTypedList(answers);
    }

    public static final Creator<CaseStudy> CREATOR = new Creator<CaseStudy>() {
        @Override
        public CaseStudy createFromParcel(Parcel source) {
            String scenario = source.readString();
            List<CaseStudyAnswer> answers = new ArrayList<>();
            source.readTypedList(answers, CaseStudyAnswer.CREATOR);
            return new CaseStudy(scenario, answers);
        }

        @Override
        public CaseStudy[] newArray(int size) {
            return new CaseStudy[size];
        }
    };
}
