/*
 * Gives access to the theory-question SQLite database for one question set at a time. The
 * constructor's isPrimary flag picks the category table and topic column that most question and
 * category queries splice into their SQL, so a question belongs to the set only when its topic
 * index there is zero or more. Question loaders first fetch question rows, in some cases joined to
 * the category table to drop locked categories, then fetch their answers in a second query keyed
 * by accepted_id and attach them. Answers are logged in batches to questions_logs_v2, and
 * updateAnswerResults can replay them to rebuild each question's last_correct_attempts score,
 * which drives pass rates and the question filters. Flags, test logs and owned items carry
 * need-upload columns that their writers set and the upload queries read back, while static
 * helpers take an SQLiteDatabase directly and work without an instance.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import b3.SocialRewards;

import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.db.dbassethelper.SQLiteAssetHelper;
import com.lanrizo.theorytest.questions.QuestionFragment;

import items.Category;
import results.MockTestResult;
import review.Answer;
import review.Question;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Each instance stays bound to the set chosen at construction, so querying the other set needs a
 * second instance created with the other flag.
 */
public class TestDatabase extends SQLiteAssetHelper {

    private static final String DATABASE_NAME = "theory_database.db";
    private static final int DATABASE_VERSION = 9;

    /**
     * Stored with each test log written by insertVehicleTestLog and used to filter getMockTests;
     * the constructor replaces the -1 start value with primaryToInt's result.
     */
    private int vehicleIndex = -1;
    /**
     * Kept for the methods that branch on the set themselves, such as unlockedCategoryCount,
     * countCategoriesOfSet and getAnswerLogGroups.
     */
    private boolean isPrimary;

    /**
     * primaryClause and primarySelection hold an is_primary condition for the chosen set; the
     * constructor fills both with the same text.
     */
    private String primaryClause = null;
    private String primarySelection = null;
    /**
     * The table and column names below are spliced straight into SQL text, so they must stay valid
     * identifiers; categoryTopicColumn and questionTopicColumn are table-qualified because they
     * appear in JOIN ON clauses where both tables are in scope.
     */
    private String categoriesTable = null;
    private String questionTopicColumn = null;
    private String categoryTopicColumn = null;
    private String topicIndexColumn = null;
    /**
     * countQuestions, countFilteredQuestions, queryJoinedQuestions and queryQuestions add this
     * through combineSelection, which keeps questions with a negative topic index in this set's
     * column out of their results.
     */
    private String topicIndexSelection = null;

    /**
     * Opened writable in the constructor and shared by the instance queries and updates; the
     * static helpers take their own database argument instead.
     */
    public SQLiteDatabase db;
    private Context context;
    /**
     * Opened lazily by saveQuestionAttempts and then reused; resetAttempts clears the same
     * preferences file through its own handle.
     */
    private SharedPreferences caseStudiesAttempts;

    /**
     * The database is opened before any set-specific field is filled; after that the isPrimary
     * flag fixes the table and column names this instance uses for its whole lifetime.
     */
    public TestDatabase(Context context, boolean isPrimary) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        db = getWritableDatabase();

        this.isPrimary = isPrimary;
        // Both branches build the same shape of names and differ only in the primary or secondary
        // prefix and the is_primary comparison; for the primary set topicIndexSelection becomes
        // primary_topic_index>=0.
        if (isPrimary) {
            categoriesTable = "primary_categories";
            topicIndexColumn = "primary_topic_index";
            topicIndexSelection = topicIndexColumn + ">=0";
            categoryTopicColumn = "primary_categories.topic_index";
            questionTopicColumn = "questions.primary_topic_index";
            primaryClause = "is_primary>0";
            primarySelection = "is_primary>0";
            vehicleIndex = primaryToInt(isPrimary);
        } else {
            categoriesTable = "secondary_categories";
            topicIndexColumn = "secondary_topic_index";
            topicIndexSelection = topicIndexColumn + ">=0";
            categoryTopicColumn = "secondary_categories.topic_index";
            questionTopicColumn = "questions.secondary_topic_index";
            primaryClause = "is_primary=0";
            primarySelection = "is_primary=0";
            vehicleIndex = primaryToInt(isPrimary);
        }
    }

    /**
     * Runs after super.onDatabaseUpdated. It calls unlockNextCategory once for each social reward
     * already marked done, so three done flags unlock three categories. It then shows the
     * updated-database dialog. Analytics counts as enabled when the setting is missing.
     */
    @Override
    public void onDatabaseUpdated(Context context) {
        super.onDatabaseUpdated(context);

        SharedPreferences prefsReadOnly = context.getSharedPreferences("app_settings",
                Context.MODE_PRIVATE);
        boolean analyticsEnabled = prefsReadOnly.getBoolean("analytics_enabled_current_value", true);

        if (prefsReadOnly.getBoolean("rate_done", false)) {
            SocialRewards.unlockNextCategory(context, analyticsEnabled);
        }
        if (prefsReadOnly.getBoolean("sharing_on_facebook_done", false)) {
            SocialRewards.unlockNextCategory(context, analyticsEnabled);
        }
        if (prefsReadOnly.getBoolean("like_us_on_facebook_done", false)) {
            SocialRewards.unlockNextCategory(context, analyticsEnabled);
        }
        if (prefsReadOnly.getBoolean("referral_count_opening_extra_category_done", false)) {
            SocialRewards.unlockNextCategory(context, analyticsEnabled);
        }
        if (prefsReadOnly.getBoolean("sharing_on_twitter_done", false)) {
            SocialRewards.unlockNextCategory(context, analyticsEnabled);
        }

        AppHelper.showDatabaseUpdatedDialog(context).show();
    }

    public static boolean hasSecondaryCategories(SQLiteDatabase db) {
        return tableExists(db, "secondary_categories");
    }

    public static boolean hasTestLogs(SQLiteDatabase db) {
        return tableExists(db, "test_logs");
    }

    public static boolean hasPrimaryCategories(SQLiteDatabase db) {
        return tableExists(db, "primary_categories");
    }

    /**
     * The table name is bound as a query argument against sqlite_master, so it needs no quoting;
     * the method returns true when at least one table entry matches and closes the cursor on both
     * paths.
     */
    public static boolean tableExists(SQLiteDatabase db, String tableName) {
        String query = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
        Cursor c = db.rawQuery(query, new String[] {String.valueOf(tableName)});
        if (c != null) {
            if (c.getCount() > 0) {
                c.close();
                return true;
            }
            c.close();
        }
        return false;
    }

    /**
     * Returns -1 only when no cursor or no row comes back; Count(*) over an existing table yields
     * one row, so an empty table gives 0. The count column is looked up by its expression text,
     * which must match the string in the column array.
     */
    public static int countRows(SQLiteDatabase db, String tableName) {
        int count = -1;
        Cursor c = db.query(tableName, new String[] {"Count(*)"}, null, null, null, null, null, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            count = c.getInt(c.getColumnIndex("Count(*)"));
            c.close();
        }
        return count;
    }

    public static int countCategories(SQLiteDatabase db, boolean isPrimary) {
        if (isPrimary) {
            return countRows(db, "primary_categories");
        } else {
            return countRows(db, "secondary_categories");
        }
    }

    /**
     * Counts like countRows but only rows with is_locked=0, so a table of 5 rows with 2 locked
     * returns 3.
     */
    public static int countUnlockedRows(SQLiteDatabase db, String tableName) {
        int count = -1;
        Cursor c = db.query(tableName,
                new String[] {"Count(*)"}, "is_locked=0", null, null, null, null, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            count = c.getInt(c.getColumnIndex("Count(*)"));
            c.close();
        }
        return count;
    }

    public static int countUnlockedCategories(SQLiteDatabase db, boolean isPrimary) {
        if (isPrimary) {
            return countUnlockedRows(db, "primary_categories");
        } else {
            return countUnlockedRows(db, "secondary_categories");
        }
    }

    /**
     * Counts the questions table alone, with no category join, so questions of locked categories
     * are included; the caller's selection is first narrowed to this set's topics.
     */
    private int countQuestions(String selection, String[] selectionArgs) {
        int count = 0;
        String[] columns = new String[] {"Count(*)"};
        selection = combineSelection(selection, topicIndexSelection);
        Cursor c = db.query("questions", columns,
                selection, selectionArgs, null, null, null, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            count = c.getInt(c.getColumnIndex("Count(*)"));
            c.close();
        }
        return count;
    }

    public int unlockedCategoryCount() {
        return countUnlockedCategories(db, isPrimary);
    }

    /**
     * Joins two WHERE fragments with AND and wraps each in parentheses so an OR inside either
     * keeps its meaning: ("a OR b", "c") gives "(a OR b) AND (c)". An empty side is dropped, and
     * null comes back only when both are empty, which the query methods take as no condition.
     */
    private String combineSelection(String selectionA, String selectionB) {
        boolean aIsEmpty = TextUtils.isEmpty(selectionA);
        boolean bIsEmpty = TextUtils.isEmpty(selectionB);
        if (aIsEmpty && !bIsEmpty) {
            return selectionB;
        } else if (!aIsEmpty && !bIsEmpty) {
            return "(" + selectionA + ") AND (" + selectionB + ")";
        } else if (!aIsEmpty) {
            return selectionA;
        } else {
            return null;
        }
    }

    /**
     * Passes the set's own topic condition, which countQuestions adds a second time, so the result
     * counts the questions of this set whatever their lock state.
     */
    public int countQuestionsInTopics() {
        return countQuestions(topicIndexSelection, null);
    }

    /**
     * After countFilteredQuestions adds its conditions the clause is ((is_flagged>0) AND
     * (is_locked=0)) AND (T>=0), with T the set's topic column, so flagged questions in locked
     * categories are not counted.
     */
    public int countFlagged() {
        return countFilteredQuestions("is_flagged>0", null);
    }

    /**
     * Joins questions to this set's category table on the topic index, so a question whose topic
     * has no category row drops out, then adds the unlock and topic conditions to the caller's
     * selection. selectionArgs must match the caller's placeholders only, since the added
     * conditions have none.
     */
    public int countFilteredQuestions(String selection, String[] selectionArgs) {
        int count = 0;

        String[] columns = new String[] {"Count(*)"};

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("questions JOIN " + categoriesTable +
                " ON " + questionTopicColumn + "=" + categoryTopicColumn);

        selection = combineSelection(selection, "is_locked=0");
        selection = combineSelection(selection, topicIndexSelection);

        Cursor cursor = queryBuilder.query(db, columns,
                selection, selectionArgs, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            count = cursor.getInt(cursor.getColumnIndex("Count(*)"));
            cursor.close();
        }

        return count;
    }

    /**
     * Percentage of questions in unlocked categories whose last_correct_attempts equals attempt,
     * computed in one SQL statement: with 120 unlocked questions of which 30 match, 100.0*30/120
     * gives 25.0. The 100.0 factor makes SQLite divide as reals instead of truncating integers. No
     * topic condition is applied, and -1 comes back only when no row is returned.
     */
    public float attemptRate(int attempt) {
        float rate = -1f;

        String query = "SELECT 100.0*" +
                "(SELECT Count(*) FROM questions JOIN " + categoriesTable +
                " ON " + questionTopicColumn + "=" + categoryTopicColumn +
                " WHERE last_correct_attempts=" + attempt +
                " AND is_locked=0)" +
                "/" +
                "(SELECT Count(*) FROM questions JOIN " + categoriesTable +
                " ON " + questionTopicColumn + "=" + categoryTopicColumn +
                " WHERE is_locked=0)";

        Cursor c = db.rawQuery(query, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            rate = c.getFloat(0);
            c.close();
        }

        return rate;
    }

    /**
     * Percentage of a topic's questions with a positive last_correct_attempts, looked up in this
     * instance's topic column with no lock filter: 7 of 20 gives 35.0.
     */
    public float topicPassRate(long topicIndex) {
        float rate = -1f;
        String query = "SELECT 100.0*" +
                "(SELECT Count(*) FROM questions WHERE (" + topicIndexColumn + "=" + topicIndex + ")" +
                " AND (last_correct_attempts>0))" +
                "/" +
                "(SELECT Count(*) FROM questions WHERE " + topicIndexColumn + "=" + topicIndex + ")";
        Cursor c = db.rawQuery(query, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            rate = c.getFloat(0);
            c.close();
        }
        return rate;
    }

    /**
     * Zeroes the score of every row in questions, both sets and locked categories included.
     * Case-study scores are kept in shared preferences by saveQuestionAttempts, so they are wiped
     * only when resetCaseStudies is true, and apply writes that change asynchronously.
     */
    public void resetAttempts(boolean resetCaseStudies) {
        ContentValues values = new ContentValues();
        values.put("last_correct_attempts", 0);
        db.update("questions", values, null, null);

        if (resetCaseStudies) {
            context.getSharedPreferences("prefs_case_studies",
                    Context.MODE_PRIVATE).edit().clear().apply();
        }
    }

    /**
     * Matches a single row by _id, whereas setAttemptsByAccepted updates every row sharing an
     * accepted_id.
     */
    public void setAttempts(long id, int attempt) {
        ContentValues values = new ContentValues();
        values.put("last_correct_attempts", attempt);
        db.update("questions",
                values, "_id=?", new String[] {String.valueOf(id)});
    }

    public void setAttemptsByAccepted(String acceptedId, int attempt) {
        ContentValues values = new ContentValues();
        values.put("last_correct_attempts", attempt);
        db.update("questions",
                values, "accepted_id=?", new String[] {acceptedId});
    }

    /**
     * Stored as 1 or 0; getFlaggedToUpload selects the rows where it is above 0.
     */
    public void setFlagNeedUpload(long id, boolean needUpload) {
        ContentValues values = new ContentValues();
        values.put("flagged_need_upload", needUpload ? 1 : 0);
        db.update("questions",
                values, "_id=?", new String[] {String.valueOf(id)});
    }

    /**
     * Writes the flag, its time and the upload marker in one update, so a later resetFlagsBefore
     * compares against this flagged_time.
     */
    public void updateFlag(long id, boolean isFlagged, long flaggedTime, boolean flaggedNeedUpload) {
        ContentValues values = new ContentValues();
        values.put("is_flagged", isFlagged);
        values.put("flagged_time", flaggedTime);
        values.put("flagged_need_upload", flaggedNeedUpload);
        db.update("questions",
                values, "_id=?", new String[] {String.valueOf(id)});
    }

    /**
     * Stamps the change with AppHelper.getCurrentTimestampSince2001, the same clock resetFlags
     * uses, so the flag times and the stored reset time can be compared.
     */
    public void flagQuestion(long id, boolean isFlagged, boolean flaggedNeedUpload) {
        updateFlag(id, isFlagged, AppHelper.getCurrentTimestampSince2001(), flaggedNeedUpload);
    }

    /**
     * Clears every flag and sets flagged_time to 0 without touching the stored reset time, unlike
     * resetFlags.
     */
    public void clearFlags() {
        ContentValues values = new ContentValues();
        values.put("is_flagged", 0);
        values.put("flagged_time", 0);
        values.put("flagged_need_upload", 0);
        db.update("questions", values, null, null);
    }

    /**
     * Clears every flag, stamps all rows with the current time and stores that time as
     * flags_last_reset_time. commit writes the preference before the method returns, so the
     * returned value is already the stored one.
     */
    public long resetFlags(SharedPreferences preferences) {
        ContentValues values = new ContentValues();
        values.put("is_flagged", 0);
        long currentTime = AppHelper.getCurrentTimestampSince2001();
        values.put("flagged_time", currentTime);
        values.put("flagged_need_upload", 0);
        db.update("questions", values, null, null);
        preferences.edit().putLong("flags_last_reset_time", currentTime).commit();
        return currentTime;
    }

    /**
     * Applies a reset made at timestamp only when it is newer than the stored one. With 1000
     * stored and timestamp 1500, a question flagged at 1200 is cleared and stamped 1500, one
     * flagged at 1600 stays flagged, and 1500 becomes the stored time; a timestamp of 1000 or less
     * changes nothing. A missing preference counts as 0, so the first call with a positive
     * timestamp runs.
     */
    public void resetFlagsBefore(SharedPreferences prefsReadOnly, long timestamp) {
        long lastResetTime = prefsReadOnly.getLong("flags_last_reset_time", 0);
        if (timestamp > lastResetTime) {
            ContentValues values = new ContentValues();
            values.put("is_flagged", 0);
            values.put("flagged_time", timestamp);
            values.put("flagged_need_upload", 0);
            // Strictly less than, so a flag set at exactly timestamp survives the reset.
            String condition = "flagged_time<" + timestamp;
            db.update("questions", values, condition, null);
            prefsReadOnly.edit().putLong("flags_last_reset_time", timestamp).commit();
        }
    }

    public void unlockAllCategoriesOf(boolean isPrimary) {
        unlockAllCategories(db, isPrimary);
    }

    /**
     * Static so it can run on a database handle without an instance; one update unlocks every row
     * of the chosen table.
     */
    public static void unlockAllCategories(SQLiteDatabase db, boolean isPrimary) {
        ContentValues values = new ContentValues();
        values.put("is_locked", 0);
        String categoriesTable;
        if (isPrimary) {
            categoriesTable = "primary_categories";
        } else {
            categoriesTable = "secondary_categories";
        }
        db.update(categoriesTable, values, null, null);
    }

    /**
     * Unlocks the first locked category in _id order and stops after it whatever the update
     * returns. It returns true only when the update changed exactly one row, and false when no
     * category is locked. getCategories also computes a pass rate for every category, so each call
     * runs one extra query per category.
     */
    public boolean unlockOneCategory(boolean isPrimary) {
        for (Category category : getCategories(isPrimary)) {
            if (category.isLocked()) {
                long topicIndex = category.getTopicIndex();
                ContentValues values = new ContentValues();
                values.put("is_locked", 0);
                String table;
                if (isPrimary) {
                    table = "primary_categories";
                } else {
                    table = "secondary_categories";
                }
                if (db.update(table, values, "topic_index=?",
                        new String[]{String.valueOf(topicIndex)}) == 1) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    public void saveAnswers(Map<String, Object> answers, long timestamp) {
        insertQuestionLogs(db, answers, timestamp);
    }

    /**
     * Writes each map entry as one questions_logs_v2 row carrying the same timestamp, so one call
     * forms one batch that getLogsByDate later groups under a single key. Values must be Long, as
     * the cast requires; loadQuestionLogs builds them as 1L for correct and -1L for wrong. An
     * empty map returns before any statement is compiled.
     */
    public static void insertQuestionLogs(SQLiteDatabase db, Map<String, Object> answers, long timestamp) {
        long answerCount = answers.size();
        if (answerCount <= 0) return;

        String sql = "INSERT INTO questions_logs_v2" +
                "(accepted_id, answered_correctly, date) VALUES (?,?,?);";
        // Compiled once and rebound for each row; clearBindings drops the previous row's values
        // before the next ones are bound.
        SQLiteStatement statement = db.compileStatement(sql);
        // The transaction makes the batch all or nothing: if an execute throws,
        // setTransactionSuccessful is skipped and endTransaction in the finally block rolls every
        // row back.
        db.beginTransaction();
        try {
            for (Map.Entry<String, Object> entry : answers.entrySet()) {
                statement.clearBindings();
                statement.bindString(1, entry.getKey());
                statement.bindLong(2, (Long) entry.getValue());
                statement.bindLong(3, timestamp);
                statement.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // Closed after the transaction ends, on success and on failure alike.
            statement.close();
        }
    }

    /**
     * Builds one Category per row of the chosen table in _id order with its pass rate, then fills
     * in question counts from a second grouped query. The map is keyed by topic_index so the count
     * rows can find their category, and as a LinkedHashMap it keeps the _id order for the returned
     * list.
     */
    public List<Category> getCategories(boolean isPrimary) {
        LinkedHashMap<Long, Category> categories = new LinkedHashMap<>();
        Category category;

        long id;
        long topicIndex;
        String name;
        String imagePath;
        int isLocked;

        String[] columns;
        Cursor cursor;

        columns = new String[] {"_id", "topic_index", "name", "image", "is_locked"};

        String categoriesTable;
        if (isPrimary) {
            categoriesTable = "primary_categories";
        } else {
            categoriesTable = "secondary_categories";
        }

        cursor = db.query(categoriesTable,
                columns, null, null, null, null, "_id ASC", null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                id = cursor.getLong(cursor.getColumnIndex("_id"));
                topicIndex = cursor.getLong(cursor.getColumnIndex("topic_index"));
                name = cursor.getString(cursor.getColumnIndex("name"));
                imagePath = cursor.getString(cursor.getColumnIndex("image"));
                isLocked = cursor.getInt(cursor.getColumnIndex("is_locked"));
                // One extra query per category; topicPassRate counts in this instance's topic
                // column.
                float rate = topicPassRate(topicIndex);
                // Rounds to the nearest whole percent, so 2 correct of 3 (66.67) becomes 67, and a
                // failed rate query's -1 stays -1.
                int passRate = Math.round(rate);
                category = new Category(id, topicIndex, name, imagePath, isLocked > 0, passRate, 0);
                categories.put(topicIndex, category);
            } while (cursor.moveToNext());
            cursor.close();
        }

        // Set question counts
        String topicColumn;
        if (isPrimary) {
            topicColumn = "primary_topic_index";
        } else {
            topicColumn = "secondary_topic_index";
        }
        // Counts questions per topic with GROUP BY and reads the count back under the exact
        // COUNT(...) text given here. Only topics of zero or more are grouped, and categories with
        // no questions are not touched by this step.
        columns = new String[] {topicColumn, "COUNT("+topicColumn+")"};
        String selection = topicColumn + ">=0";
        String groupBy = topicColumn;
        cursor = db.query("questions", columns,
                selection, null, groupBy, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                topicIndex = cursor.getLong(cursor.getColumnIndex(topicColumn));
                int count = cursor.getInt(cursor.getColumnIndex("COUNT("+topicColumn+")"));
                // Looked up by topic_index, so each count row is expected to have a category row
                // with the same index.
                category = categories.get(topicIndex);
                category.setQuestionCount(count);
            } while (cursor.moveToNext());
            cursor.close();
        }

        List<Category> categoriesAsList = new ArrayList<>(categories.size());
        for (Map.Entry<Long, Category> entry : categories.entrySet()) {
            categoriesAsList.add(entry.getValue());
        }
        return categoriesAsList;
    }

    /**
     * Loads the questions of this set's unlocked categories, then their answers. The caller's
     * selection, groupBy, orderBy and limit shape the first query only, so a limit caps questions,
     * not answers.
     */
    public List<Question> queryJoinedQuestions(String selection, String[] selectionArgs,
                                               String groupBy, String orderBy, String limit) {
        List<Question> questions = new ArrayList<>();
        Map<String, Question> mappedQuestions = new HashMap<>();
        Question question;

        long id;
        String accepted_id;
        String image;
        String questionText;
        String explanation;
        long topicIndex;
        int isFlagged;
        int attempts;

        String[] columns;
        Cursor cursor;

        columns = new String[] {"questions._id", "accepted_id",
                "image_name", "question", "explanation",
                questionTopicColumn, "is_flagged", "last_correct_attempts"};

        // The inner join on the topic index is what lets is_locked from the category table filter
        // the questions.
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("questions JOIN " + categoriesTable +
                " ON " + questionTopicColumn + "=" + categoryTopicColumn);

        selection = combineSelection(selection, "is_locked=0");
        selection = combineSelection(selection, topicIndexSelection);

        cursor = queryBuilder.query(db, columns, selection, selectionArgs, groupBy, null, orderBy, limit);
        // Collects the accepted ids of the loaded questions into one IN clause for the answer
        // query: ids Q1 and Q2 give accepted_id IN ('Q1','Q2').
        StringBuilder sbQuestionsIds = new StringBuilder();
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            sbQuestionsIds.append("accepted_id").append(" IN (");
            do {
                id = cursor.getLong(cursor.getColumnIndex("_id"));
                accepted_id = cursor.getString(cursor.getColumnIndex("accepted_id"));
                image = cursor.getString(cursor.getColumnIndex("image_name"));
                questionText = cursor.getString(cursor.getColumnIndex("question"));
                explanation = cursor.getString(cursor.getColumnIndex("explanation"));
                topicIndex = cursor.getInt(cursor.getColumnIndex(topicIndexColumn));
                isFlagged = cursor.getInt(cursor.getColumnIndex("is_flagged"));
                attempts = cursor.getInt(cursor.getColumnIndex("last_correct_attempts"));

                // Each question starts with an empty answer list that the second phase fills.
                question = new Question(id, accepted_id, image, questionText, explanation,
                        new ArrayList<Answer>(), topicIndex, isFlagged > 0, attempts);
                questions.add(question);
                // The map lets answer rows find their question by accepted_id, while the list
                // keeps the first query's order for the caller.
                mappedQuestions.put(accepted_id, question);
                sbQuestionsIds.append('\'');
                sbQuestionsIds.append(accepted_id);
                sbQuestionsIds.append('\'').append(',');
            } while (cursor.moveToNext());
            // Swaps the trailing comma for the closing parenthesis of the IN list.
            sbQuestionsIds.replace(sbQuestionsIds.length() - 1, sbQuestionsIds.length(), ")");
        }
        if (cursor != null) cursor.close();

        // No questions were found
        if (mappedQuestions.size() == 0) {
            // Returning here also keeps the answer query from running with the empty builder left
            // when no row came back.
            return new ArrayList<>();
        }

        // Retrieve answers for questions
        long answerId;
        String answerImage;
        String answer;
        int isCorrect;

        columns = new String[] {"_id", "image_name", "answer",
                "accepted_id", "is_correct"};
        String questionsIds = sbQuestionsIds.toString();
        // Sorting by accepted_id makes each question's answers arrive as one run, so the loop only
        // switches lists when the id changes; _id then keeps each question's answers in row order.
        orderBy = "accepted_id, _id ASC";
        cursor = db.query("answers", columns, questionsIds, null, null, null, orderBy, null);
        if (cursor != null && cursor.getCount() > 0) {
            String activeQuestionId;
            List<Answer> answers;

            cursor.moveToFirst();
            // The first row is handled before the loop to set activeQuestionId, which every later
            // row is compared against.
            activeQuestionId = cursor.getString(cursor.getColumnIndex("accepted_id"));
            answerId = cursor.getLong(cursor.getColumnIndex("_id"));
            answerImage = cursor.getString(cursor.getColumnIndex("image_name"));
            answers = mappedQuestions.get(activeQuestionId).getAnswers();
            answer = cursor.getString(cursor.getColumnIndex("answer"));
            accepted_id = cursor.getString(cursor.getColumnIndex("accepted_id"));
            isCorrect = cursor.getInt(cursor.getColumnIndex("is_correct"));
            answers.add(new Answer(answerId, answerImage, answer, accepted_id, isCorrect > 0));

            while (cursor.moveToNext()) {
                accepted_id = cursor.getString(cursor.getColumnIndex("accepted_id"));
                answerId = cursor.getLong(cursor.getColumnIndex("_id"));
                answerImage = cursor.getString(cursor.getColumnIndex("image_name"));
                answer = cursor.getString(cursor.getColumnIndex("answer"));
                isCorrect = cursor.getInt(cursor.getColumnIndex("is_correct"));

                // A new accepted_id means the previous question's answers are complete, so the run
                // moves to the next question's list.
                if (!activeQuestionId.equals(accepted_id)) {
                    activeQuestionId = accepted_id;
                    answers = mappedQuestions.get(activeQuestionId).getAnswers();
                }

                answers.add(new Answer(answerId, answerImage, answer, activeQuestionId, isCorrect > 0));
            }

            cursor.close();
        }

        return questions;
    }

    /**
     * Works like queryJoinedQuestions but queries questions alone with DISTINCT, so questions in
     * locked categories are included and no groupBy can be given.
     */
    public List<Question> queryQuestions(String selection, String[] selectionArgs, String orderBy,
                                         String limit) {
        List<Question> questions = new ArrayList<>();
        Map<String, Question> mappedQuestions = new HashMap<>();
        Question question;

        long id;
        String accepted_id;
        String image;
        String questionText;
        String explanation;
        long topicIndex;
        int isFlagged;
        int attempts;

        String[] columns;
        Cursor cursor;

        columns = new String[] {"_id", "accepted_id",
                "image_name", "question", "explanation",
                topicIndexColumn, "is_flagged", "last_correct_attempts" };
        // Only the topic condition is added, with no is_locked condition, since the category table
        // is not joined.
        selection = combineSelection(selection, topicIndexSelection);
        // The leading true requests DISTINCT rows.
        cursor = db.query(true, "questions",
                columns, selection, selectionArgs, null, null, orderBy, limit);
        StringBuilder sbQuestionsIds = new StringBuilder();
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            sbQuestionsIds.append("accepted_id").append(" IN (");
            do {
                id = cursor.getLong(cursor.getColumnIndex("_id"));
                accepted_id = cursor.getString(cursor.getColumnIndex("accepted_id"));
                image = cursor.getString(cursor.getColumnIndex("image_name"));
                questionText = cursor.getString(cursor.getColumnIndex("question"));
                explanation = cursor.getString(cursor.getColumnIndex("explanation"));
                topicIndex = cursor.getInt(cursor.getColumnIndex(topicIndexColumn));
                isFlagged = cursor.getInt(cursor.getColumnIndex("is_flagged"));
                attempts = cursor.getInt(cursor.getColumnIndex("last_correct_attempts"));

                question = new Question(id, accepted_id, image, questionText, explanation,
                        new ArrayList<Answer>(), topicIndex, isFlagged > 0, attempts);
                questions.add(question);
                mappedQuestions.put(accepted_id, question);
                sbQuestionsIds.append('\'');
                sbQuestionsIds.append(accepted_id);
                sbQuestionsIds.append('\'').append(',');
            } while (cursor.moveToNext());
            // As in queryJoinedQuestions, the trailing comma becomes the IN list's closing
            // parenthesis.
            sbQuestionsIds.replace(sbQuestionsIds.length() - 1, sbQuestionsIds.length(), ")");
        }
        if (cursor != null) cursor.close();

        // No questions were found
        if (mappedQuestions.size() == 0) {
            return new ArrayList<>();
        }

        // Retrieve answers for questions
        long answerId;
        String answerImage;
        String answer;
        int isCorrect;

        columns = new String[] {"_id", "image_name", "answer",
                "accepted_id", "is_correct"};
        String questionsIds = sbQuestionsIds.toString();
        // Same grouping rule as in queryJoinedQuestions: answers sorted by accepted_id arrive in
        // runs, one run per question.
        orderBy = "accepted_id, _id ASC";
        cursor = db.query("answers", columns, questionsIds, null, null, null, orderBy, null);
        if (cursor != null && cursor.getCount() > 0) {
            String activeQuestionId;
            List<Answer> answers;

            cursor.moveToFirst();
            activeQuestionId = cursor.getString(cursor.getColumnIndex("accepted_id"));
            answerId = cursor.getLong(cursor.getColumnIndex("_id"));
            answerImage = cursor.getString(cursor.getColumnIndex("image_name"));
            answers = mappedQuestions.get(activeQuestionId).getAnswers();
            answer = cursor.getString(cursor.getColumnIndex("answer"));
            accepted_id = cursor.getString(cursor.getColumnIndex("accepted_id"));
            isCorrect = cursor.getInt(cursor.getColumnIndex("is_correct"));
            answers.add(new Answer(answerId, answerImage, answer, accepted_id, isCorrect > 0));

            while (cursor.moveToNext()) {
                accepted_id = cursor.getString(cursor.getColumnIndex("accepted_id"));
                answerId = cursor.getLong(cursor.getColumnIndex("_id"));
                answerImage = cursor.getString(cursor.getColumnIndex("image_name"));
                answer = cursor.getString(cursor.getColumnIndex("answer"));
                isCorrect = cursor.getInt(cursor.getColumnIndex("is_correct"));

                if (!activeQuestionId.equals(accepted_id)) {
                    activeQuestionId = accepted_id;
                    answers = mappedQuestions.get(activeQuestionId).getAnswers();
                }

                answers.add(new Answer(answerId, answerImage, answer, activeQuestionId, isCorrect > 0));
            }

            cursor.close();
        }

        return questions;
    }

    /**
     * Selects questions with any nonzero score, positive or negative; ascending order puts the
     * lowest scores first, so scores 3, -1 and -2 come back as -2, -1, 3, and RANDOM() mixes equal
     * scores.
     */
    public List<Question> getIncorrectQuestions() {
        String selection = "last_correct_attempts <> 0";
        String orderBy = "last_correct_attempts ASC" + ", RANDOM()";

        return queryJoinedQuestions(selection, null, null, orderBy, null);
    }

    /**
     * Questions whose score is still 0, in random order, from unlocked categories of this set.
     */
    public List<Question> getRandomQuestions() {
        String selection = "last_correct_attempts=0";
        String orderBy = "RANDOM()";

        return queryJoinedQuestions(selection, null, null, orderBy, null);
    }

    /**
     * SQLite picks limit random questions, then Java shuffles them again with a nanoTime seed;
     * limit is passed through as text with no check.
     */
    public List<Question> getRandomQuestionsLimited(int limit) {
        List<Question> selectedQuestions = queryJoinedQuestions(null, null,
                null, "RANDOM()", String.valueOf(limit));

        long currentTime = System.nanoTime();
        Collections.shuffle(selectedQuestions, new Random(currentTime));

        return selectedQuestions;
    }

    /**
     * Builds the WHERE clause from the chosen topics. For example, topics {3, 5, -1} with
     * randomOption 1 give "((T IN (3,5)) OR (is_flagged>0 )) AND (last_correct_attempts=0 )",
     * where T is topicIndexColumn. A null or empty array throws. A questionCount of zero or less
     * means no LIMIT. ignoreCorrectInRow above 0 leaves out questions answered correctly that many
     * times in a row or more; intelligent takes the least known questions first.
     */
    public List<Question> getQuestionsForTopics(long [] topicIndexes, int randomOption,
                                                int questionCount, int ignoreCorrectInRow, boolean intelligent) {
        // Without this check an empty array would leave sbConditions null for the appends further
        // down.
        if (topicIndexes == null || topicIndexes.length <= 0) {
            throw new RuntimeException("retrieveQuestionsForSeveralCategories(): no selectedGroupHeaders");
        }

        StringBuilder sbConditions = null;
        boolean containsFlagged = false;

        for (int i=0; i < topicIndexes.length; i++) {
             // -1 stands for the flagged questions instead of a topic
             if (topicIndexes[i] == -1L) {
                 containsFlagged = true;
             } else {
                 // The first real topic opens the outer group, the inner group and the IN list;
                 // later topics only append their index and a comma.
                 if (sbConditions == null) {
                     sbConditions = new StringBuilder();
                     sbConditions.append("(").append("(").append(topicIndexColumn)
                             .append(" IN (").append(topicIndexes[i]).append(",");
                 } else {
                     sbConditions.append(topicIndexes[i]).append(",");
                 }
             }
        }

        if (sbConditions != null) {
            // Turns the trailing comma into the IN list's closing parenthesis and closes the inner
            // group: {3, 5} becomes ((T IN (3,5)).
            sbConditions.replace(sbConditions.length() - 1, sbConditions.length(), ")");
            sbConditions.append(")");
        }

        // Flagged questions are added to the topics with OR; a selection of only -1 gives
        // ((is_flagged>0 ) with no IN part.
        if (containsFlagged) {
             if (sbConditions != null) {
                 sbConditions.append(" OR (").append("is_flagged")
                         .append(">0 )");
             } else {
                 sbConditions = new StringBuilder();
                 sbConditions.append("(").append("(").append("is_flagged")
                         .append(">0 )");
             }
        }

        // Closes the outer group opened with the first condition, so the AND clauses below apply
        // to the whole topic-or-flag choice.
        sbConditions.append(")");

        // Option 1 keeps questions with no attempts recorded, option 2 those with negative attempts
        switch (randomOption) {
            case 1:
                sbConditions.append(" AND (").append("last_correct_attempts").append("=0 )");
                break;
            case 2:
                sbConditions.append(" AND (").append("last_correct_attempts").append("<0 )");
                break;
        }
        String[] selectionArgs = null;
        // With ignoreCorrectInRow 3 only questions scoring below 3 remain, negative scores
        // included; the value is bound as an argument instead of spliced into the text.
        if (ignoreCorrectInRow > 0) {
            sbConditions.append(" AND (last_correct_attempts<?)");
            selectionArgs = new String[] {String.valueOf(ignoreCorrectInRow)};
        }

        String limit = null;
        if (questionCount > 0) {
            limit = String.valueOf(questionCount);
        }
        // queryQuestions adds the topic condition but no lock filter. With intelligent set, the
        // lowest scores sort first so a limit keeps the least known questions; the shuffle below
        // then mixes their order.
        List<Question> selectedQuestions = queryQuestions(sbConditions.toString(),
                selectionArgs, intelligent ? "last_correct_attempts ASC, RANDOM()" : "RANDOM()", limit);

        long currentTime = System.nanoTime();
        Collections.shuffle(selectedQuestions, new Random(currentTime));

        return selectedQuestions;
    }

    public boolean hasSecondaryTopics() {
        return hasSecondaryCategories(db);
    }

    public int countCategoriesOfSet() {
        return countCategories(db, isPrimary);
    }

    /**
     * Maps each topic_index of this set's category table to its name, locked categories included;
     * a repeated topic_index keeps the name read last.
     */
    public HashMap<Long, String> getTopicNames() {
        HashMap<Long, String> topicNames = new HashMap<>();
        String[] columns = new String[] {"topic_index", "name"};
        Cursor cursor = db.query(categoriesTable, columns, null, null, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                topicNames.put(cursor.getLong(cursor.getColumnIndex("topic_index")),
                        cursor.getString(cursor.getColumnIndex("name")));
            } while (cursor.moveToNext());
            cursor.close();
        }
        return topicNames;
    }

    /**
     * Keyed by accepted_id, so rows sharing one keep only the last read. The selection is used as
     * given, and null returns every question of both sets.
     */
    public HashMap<String, FlaggedQuestion> getFlaggedQuestions(String selection) {
        HashMap<String, FlaggedQuestion> flaggedQuestions = new HashMap<>();
        String acceptedId;
        int isFlagged;
        long flaggedTime;
        FlaggedQuestion flaggedQuestion;

        String[] columns = new String[] {"_id", "accepted_id",
                "is_flagged", "flagged_time"};
        Cursor cursor = db.query("questions", columns, selection, null, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                acceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
                isFlagged = cursor.getInt(cursor.getColumnIndex("is_flagged"));
                flaggedTime = cursor.getInt(cursor.getColumnIndex("flagged_time"));
                flaggedQuestion = new FlaggedQuestion(id, acceptedId, isFlagged > 0, flaggedTime);
                flaggedQuestions.put(acceptedId, flaggedQuestion);
            } while (cursor.moveToNext());
            cursor.close();
        }
        return flaggedQuestions;
    }

    public HashMap<String, FlaggedQuestion> getFlaggedToUpload() {
        return getFlaggedQuestions("(flagged_need_upload>0)");
    }

    public void setTestNeedUpload(long id, boolean needUpload) {
        ContentValues values = new ContentValues();
        values.put("test_need_upload", needUpload ? 1 : 0);
        db.update("test_logs",
                values, "_id=?", new String[] {String.valueOf(id)});
    }

    /**
     * Takes the vehicle index from the caller, while insertVehicleTestLog below uses this
     * instance's own.
     */
    public long insertTestLog(long date, long duration, boolean isMock, double result, long vehicleIndex, boolean hasToBeUploaded) {
        return insertTestLogRow(db, date, duration, isMock, result, vehicleIndex, hasToBeUploaded);
    }

    public long insertVehicleTestLog(long date, long duration, boolean isMock, double result, boolean hasToBeUploaded) {
        return insertTestLogRow(db, date, duration, isMock, result, vehicleIndex, hasToBeUploaded);
    }

    /**
     * Returns the new row id, or -1 when the insert fails, as SQLiteDatabase.insert reports it.
     */
    public long insertOwnedItem(String name, String uniqueId, String userId, boolean needUpload) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("unique_id", uniqueId);
        values.put("user_id", userId);
        values.put("owned_item_need_upload", needUpload ? 1 : 0);
        return db.insert("owned_items", null, values);
    }

    public void setOwnedItemNeedUpload(long id, boolean needUpload) {
        ContentValues values = new ContentValues();
        values.put("owned_item_need_upload", needUpload ? 1 : 0);
        db.update("owned_items",
                values, "_id=?", new String[] {String.valueOf(id)});
    }

    /**
     * True when at least one owned_items row has exactly this name.
     */
    public boolean ownsItem(String itemName) {
        boolean owned = false;
        String[] columns = new String[] {"_id"};
        String selection = "name=?";
        Cursor cursor = db.query("owned_items", columns, selection,
                new String[] {String.valueOf(itemName)}, null, null, null ,null);
        if (cursor != null && cursor.getCount() > 0) {
            owned = true;
            cursor.close();
        }
        return owned;
    }

    /**
     * selection and orderBy are used as given; null for either means all rows in the database's
     * own order.
     */
    public List<OwnedItem> getOwnedItems(String selection, String orderBy) {
        List<OwnedItem> ownedItems = new ArrayList<>();
        OwnedItem item;

        long id;
        String name;
        String uniqueId;
        String userId;

        String[] columns = new String[] {"_id", "name",
                "unique_id", "user_id"};
        Cursor cursor = db.query("owned_items", columns, selection, null, null, null, orderBy, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                id = cursor.getLong(cursor.getColumnIndex("_id"));
                name = cursor.getString(cursor.getColumnIndex("name"));
                uniqueId = cursor.getString(cursor.getColumnIndex("unique_id"));
                userId = cursor.getString(cursor.getColumnIndex("user_id"));
                item = new OwnedItem(id, name, uniqueId, userId);
                ownedItems.add(item);
            } while (cursor.moveToNext());
            cursor.close();
        }

        return ownedItems;
    }

    public List<OwnedItem> getOwnedItemsToUpload() {
        return getOwnedItems("owned_item_need_upload>0", null);
    }

    /**
     * Reads the questions_logs table and regroups its rows into one QuestionLog per test. Rows are
     * sorted by answering_time, and a row joins the current log only when its time is exactly one
     * more than the row before: times 100, 101, 102 and 200 give a log of three answers and a log
     * of one. Each log takes its date and vehicle index from its first row.
     */
    public static List<QuestionLog> loadQuestionLogs(SQLiteDatabase db, boolean isPrimary) {
        List<QuestionLog> questionLogs = new ArrayList<>();

        String acceptedId;
        int answeredCorrectly;
        long answeringTime;
        boolean isPrimaryLog;
        boolean answeredCorrectlyBool;

        QuestionLog questionLog;
        Map<String, Object> answers;

        String[] columns = new String[] {"accepted_id",
                "answered_correctly", "answering_time",
                "is_primary"};
        Cursor cursor = db.query("questions_logs", columns, null, null, null, null,
                "answering_time ASC", null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            acceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
            answeredCorrectly = cursor.getInt(cursor.getColumnIndex("answered_correctly"));
            answeringTime = cursor.getLong(cursor.getColumnIndex("answering_time"));
            isPrimaryLog = cursor.getInt(cursor.getColumnIndex("is_primary")) > 0;

            long questionLogDate = AppHelper.toSecondsSince2001(answeringTime);
            // Logs of one test have consecutive answering times
            long timing = answeringTime;
            int vehicleIndex = primaryToInt(isPrimaryLog);

            answers = new HashMap<>();
            answeredCorrectlyBool = answeredCorrectly > 0;
            // Stores 1L for a correct answer and -1L for a wrong one, the Long values
            // insertQuestionLogs expects; a repeated accepted_id within one log keeps its last
            // answer.
            answers.put(acceptedId, answeredCorrectlyBool ? 1L : -1L);

            questionLog = new QuestionLog(questionLogDate, vehicleIndex, answers);
            questionLogs.add(questionLog);

            while (cursor.moveToNext()) {
                // Advanced before the row is read, so timing holds the time this row needs to stay
                // in the current log.
                timing++;

                acceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
                answeredCorrectly = cursor.getInt(cursor.getColumnIndex("answered_correctly"));
                answeringTime = cursor.getLong(cursor.getColumnIndex("answering_time"));
                isPrimaryLog = cursor.getInt(cursor.getColumnIndex("is_primary")) > 0;

                if (answeringTime == timing) {
                    answeredCorrectlyBool = answeredCorrectly > 0;
                    answers.put(acceptedId, answeredCorrectlyBool ? 1L : -1L);
                } else {
                    questionLogDate = AppHelper.toSecondsSince2001(answeringTime);
                    timing = answeringTime;
                    vehicleIndex = primaryToInt(isPrimaryLog);

                    answers = new HashMap<>();
                    answeredCorrectlyBool = answeredCorrectly > 0;
                    answers.put(acceptedId, answeredCorrectlyBool ? 1L : -1L);

                    // Add result to collection
                    questionLog = new QuestionLog(questionLogDate, vehicleIndex, answers);
                    questionLogs.add(questionLog);
                }
            }
            cursor.close();
        }

        return questionLogs;
    }

    /**
     * Reads mock_test_results in the given order, keeping date as text and turning is_primary into
     * a vehicle index through primaryToInt.
     */
    public static List<MockTestResult> queryMockResults(SQLiteDatabase db, String orderBy) {
        List<MockTestResult> mockResults = new ArrayList<>();

        long id;
        String date;
        int isPrimary;
        int timeSpent;
        int percentCorrect;
        MockTestResult mockResult;

        String[] columns = new String[] {"_id", "date",
                "time_spent", "percent_correct",
                "is_primary"};
        Cursor cursor = db.query("mock_test_results", columns,
                null, null, null, null, orderBy, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                id = cursor.getLong(cursor.getColumnIndex("_id"));
                date = cursor.getString(cursor.getColumnIndex("date"));
                timeSpent = cursor.getInt(cursor.getColumnIndex("time_spent"));
                percentCorrect = cursor.getInt(cursor.getColumnIndex("percent_correct"));
                isPrimary = primaryToInt(cursor.getInt(
                        cursor.getColumnIndex("is_primary")) > 0);
                mockResult = new MockTestResult(id, date, timeSpent, percentCorrect, isPrimary);
                mockResults.add(mockResult);
            } while (cursor.moveToNext());
            cursor.close();
        }

        return mockResults;
    }

    /**
     * Booleans are stored as 1 or 0; the new row id is returned, or -1 on failure.
     */
    public static long insertTestLogRow(SQLiteDatabase db, long date, long duration,
                                        boolean isMock, double result, long vehicleIndex,
                                        boolean testNeedUpload) {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("duration", duration);
        values.put("is_mock", isMock ? 1 : 0);
        values.put("result", result);
        values.put("vehicle_index", vehicleIndex);
        values.put("test_need_upload", testNeedUpload ? 1 : 0);

        return db.insert("test_logs", null, values);
    }

    public static List<MockTestResult> getMockResults(SQLiteDatabase db) {
        return queryMockResults(db, "_id ASC");
    }

    /**
     * Groups this set's answer logs by question: the join keeps only logs whose accepted_id has a
     * question with a topic index of zero or more in this set's column, and the sort makes each
     * question's logs one run. Logs Q1 at 10, Q2 at 5 and Q1 at 3 give [[Q1 at 3, Q1 at 10], [Q2
     * at 5]].
     */
    public List<List<AnswerRecord>> getAnswerLogGroups() {
        List<List<AnswerRecord>> logsSortedByTime = new ArrayList<>();
        List<AnswerRecord> answerRecordsForQuestion;

        StringBuilder query = new StringBuilder();

        // The columns are table-qualified because both joined tables have _id and accepted_id
        // columns.
        query.append("SELECT ")
                .append("questions_logs_v2._id")
                .append(",")
                .append("questions_logs_v2.accepted_id")
                .append(",")
                .append("answered_correctly")
                .append(",")
                .append("date");

        query.append(" FROM questions_logs_v2 JOIN questions");

        query.append(" ON questions_logs_v2.accepted_id=questions.accepted_id");

        if (isPrimary) {
            query.append(" WHERE questions.primary_topic_index>=0");
        } else {
            query.append(" WHERE questions.secondary_topic_index>=0");
        }

        query.append(" ORDER BY questions_logs_v2.accepted_id ASC, date ASC");

        Cursor cursor = db.rawQuery(query.toString(), null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            long id;
            long dateTime;
            int isCorrectInt;
            String acceptedId;
            String activeAcceptedId;

            answerRecordsForQuestion = new ArrayList<>();
            logsSortedByTime.add(answerRecordsForQuestion);

            id = cursor.getLong(cursor.getColumnIndex("_id"));
            acceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
            isCorrectInt = cursor.getInt(cursor.getColumnIndex("answered_correctly"));
            dateTime = cursor.getLong(cursor.getColumnIndex("date"));

            answerRecordsForQuestion.add(new AnswerRecord(id, acceptedId, isCorrectInt, dateTime));
            activeAcceptedId = acceptedId;

            while (cursor.moveToNext()) {
                id = cursor.getLong(cursor.getColumnIndex("_id"));
                acceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
                isCorrectInt = cursor.getInt(cursor.getColumnIndex("answered_correctly"));
                dateTime = cursor.getLong(cursor.getColumnIndex("date"));

                // A new accepted_id starts a new group, and the ORDER BY keeps each group in date
                // order.
                if (!activeAcceptedId.equals(acceptedId)) {
                    answerRecordsForQuestion = new ArrayList<>();
                    logsSortedByTime.add(answerRecordsForQuestion);
                    activeAcceptedId = acceptedId;
                }

                answerRecordsForQuestion.add(new AnswerRecord(id, acceptedId, isCorrectInt, dateTime));
            }

            cursor.close();
        }

        return logsSortedByTime;
    }

    /**
     * Groups logs by exact date value, which matches one insertQuestionLogs batch. dateCondition
     * is used as given, with null meaning all logs. The date order keeps equal dates together
     * while reading, but the result is a HashMap, so iterating it does not follow date order.
     */
    public HashMap<Long, List<AnswerRecord>> getLogsByDate(String dateCondition) {
        HashMap<Long, List<AnswerRecord>> logsSortedByDate = new HashMap<>();
        List<AnswerRecord> answerRecordsForDate;

        String[] columns = new String[] {"_id", "accepted_id",
                "answered_correctly", "date"};
        Cursor cursor = db.query("questions_logs_v2", columns, dateCondition,
                null, null, null, "date ASC", null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            long id;
            long dateTime;
            long activeDate;
            int isCorrectInt;
            String acceptedId;

            answerRecordsForDate = new ArrayList<>();
            id = cursor.getLong(cursor.getColumnIndex("_id"));
            acceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
            isCorrectInt = cursor.getInt(cursor.getColumnIndex("answered_correctly"));
            dateTime = cursor.getLong(cursor.getColumnIndex("date"));
            answerRecordsForDate.add(new AnswerRecord(id, acceptedId, isCorrectInt, dateTime));
            logsSortedByDate.put(dateTime, answerRecordsForDate);
            activeDate = dateTime;

            while (cursor.moveToNext()) {
                id = cursor.getLong(cursor.getColumnIndex("_id"));
                acceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
                isCorrectInt = cursor.getInt(cursor.getColumnIndex("answered_correctly"));
                dateTime = cursor.getLong(cursor.getColumnIndex("date"));

                if (dateTime != activeDate) {
                    answerRecordsForDate = new ArrayList<>();
                    logsSortedByDate.put(dateTime, answerRecordsForDate);
                    activeDate = dateTime;
                }

                answerRecordsForDate.add(new AnswerRecord(id, acceptedId, isCorrectInt, dateTime));
            }

            cursor.close();
        }

        return logsSortedByDate;
    }

    /**
     * Matches a term at the start of the question text or after a space, and the same in any
     * answer: brake matches "brake lights" and "the brakes" but not "handbrake". It goes through
     * queryJoinedQuestions, so only unlocked categories of this set are searched, and SQLite's
     * LIKE ignores case for ASCII letters.
     */
    public List<Question> searchQuestions(String paramString) {
        String selectionText = "question";
        String selection = "(("+selectionText + " LIKE ?" + " OR " + selectionText + " LIKE ?)" +
                " OR (" + "accepted_id" + " IN (SELECT " + "accepted_id" +
                " FROM " + "answers" +
                " WHERE " + "answer" + " LIKE ?" + " OR " + "answer" + " LIKE ?" + ")))";
        // Four arguments for the four placeholders: the prefix form and the word-start form, first
        // for the question text and then for the answers.
        String[] selectionArgs = new String[] {paramString+"%",
                "% "+paramString+"%", paramString+"%", "% "+paramString+"%"};
        return queryJoinedQuestions(selection, selectionArgs, null, null, null);
    }

    /**
     * A null selection deletes every row of questions_logs_v2.
     */
    public void clearLogs() {
        deleteLogs(null /*All*/);
    }

    /**
     * Deletes logs strictly older than the threshold; a log dated exactly at it stays.
     */
    public void deleteLogsBefore(long timestampThreshold) {
        String selection = "date" + "<" + timestampThreshold;
        deleteLogs(selection);
    }

    public void deleteLogs(String selection) {
        db.delete("questions_logs_v2", selection, null);
    }

    public void clearTests() {
        deleteTests(null);
    }

    /**
     * Same strict comparison as deleteLogsBefore, applied to test_logs.
     */
    public void deleteTestsBefore(long timestampThreshold) {
        String selection = "date" + "<" + timestampThreshold;
        deleteTests(selection);
    }

    public void deleteTests(String selection) {
        db.delete("test_logs", selection, null);
    }

    public List<TestLog> getTestsToUpload() {
        return queryTests("(test_need_upload>0)", null);
    }

    /**
     * Mock tests recorded under this instance's vehicle index, newest first.
     */
    public List<TestLog> getMockTests() {
        String selection = "(" + "is_mock" + ">0)" + " AND " +
                "(" + "vehicle_index" + "=" + vehicleIndex + ")";
        return queryTests(selection, "date" + " DESC");
    }

    /**
     * Builds one TestLog per row in the given order, with is_mock above 0 read as true; a null
     * selection returns every test log.
     */
    public List<TestLog> queryTests(String selection, String orderBy) {
        List<TestLog> tests = new ArrayList<>();
        TestLog test;

        long id;
        long date;
        int duration;
        int isMock;
        float result;
        int vehicleIndex;

        String[] columns;
        Cursor cursor;

        columns = new String[] {"_id", "date", "duration",
                "is_mock", "result", "vehicle_index"};

        cursor = db.query("test_logs",
                columns, selection, null, null, null, orderBy, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                id = cursor.getLong(cursor.getColumnIndex("_id"));
                date = cursor.getLong(cursor.getColumnIndex("date"));
                duration = cursor.getInt(cursor.getColumnIndex("duration"));
                isMock = cursor.getInt(cursor.getColumnIndex("is_mock"));
                result = cursor.getFloat(cursor.getColumnIndex("result"));
                vehicleIndex = cursor.getInt(cursor.getColumnIndex("vehicle_index"));

                test = new TestLog(id, date, duration, isMock > 0, result, vehicleIndex);
                tests.add(test);
            } while (cursor.moveToNext());
            cursor.close();
        }

        return tests;
    }

    public List<Long> getTestLogDateList() {
        return getTestLogDates(db);
    }

    /**
     * Dates of every test log in the database's own order, with no filter on vehicle index.
     */
    public static List<Long> getTestLogDates(SQLiteDatabase db) {
        List<Long> dates = new ArrayList<>();
        String[] columns = new String[] {"date"};
        Cursor c = db.query("test_logs",
                columns, null, null, null, null, null, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            do {
                dates.add(c.getLong(c.getColumnIndex("date")));
            } while (c.moveToNext());
            c.close();
        }
        return dates;
    }

    /**
     * Runs any SQL text and returns two cursors: index 0 holds the result rows, left open on the
     * first row, or null when there are none; index 1 is a one-column status cursor holding
     * Success or the exception message. Closing the result cursor is left to the caller.
     */
    public ArrayList<Cursor> executeRawSql(String sqlQuery) {
        // This local handle hides the db field for the rest of the method.
        SQLiteDatabase db = this.getWritableDatabase();
        String[] columns = new String[] { "mesage" } ;
        ArrayList<Cursor> alc = new ArrayList<>(2);
        MatrixCursor Cursor2= new MatrixCursor(columns);
        alc.add(null);
        alc.add(null);
        try{
            String maxQuery = sqlQuery;
            Cursor c = db.rawQuery(maxQuery, null);
            Cursor2.addRow(new Object[] { "Success" });
            alc.set(1, Cursor2);
            // A result with no rows is closed here, and index 0 stays null.
            if (c != null && c.getCount() > 0) {
                alc.set(0,c);
                c.moveToFirst();
            } else if (c != null) {
                c.close();
            }
            return alc ;
        }
        catch(SQLException sqlEx){
            // SQL errors and all other exceptions are handled alike: the message is logged and
            // returned in the status cursor while index 0 stays null.
            Log.d("printing exception", sqlEx.getMessage());
            Cursor2.addRow(new Object[] { ""+sqlEx.getMessage() });
            alc.set(1,Cursor2);
            return alc;
        }
        catch(Exception ex){
            Log.d("printing exception", ex.getMessage());
            Cursor2.addRow(new Object[] { ""+ex.getMessage() });
            alc.set(1,Cursor2);
            return alc;
        }
    }

    /**
     * Accepted ids ending in CaseStudy are stored in the prefs_case_studies preferences file,
     * which resetAttempts(true) clears; every other id updates last_correct_attempts of each row
     * with that accepted_id.
     */
    public void saveQuestionAttempts(String questionAcceptedId, int attempts) {
        if (questionAcceptedId.endsWith("CaseStudy")) {
            if (caseStudiesAttempts == null) {
                caseStudiesAttempts = context.getSharedPreferences("prefs_case_studies",
                        Context.MODE_PRIVATE);
            }
            caseStudiesAttempts.edit().putInt(questionAcceptedId, attempts).apply();
        } else {
            setAttemptsByAccepted(questionAcceptedId, attempts);
        }
    }

    /**
     * Rebuilds the score of every logged question by replaying questions_logs_v2 in date order:
     * each question starts from 0 and its answers pass through QuestionFragment.calculateScore, so
     * correct, wrong, correct gives calculateScore(calculateScore(calculateScore(0, true), false),
     * true). Questions with no logs keep their stored score, and results go through
     * saveQuestionAttempts, so case studies land in preferences.
     */
    public void updateAnswerResults() {
        HashMap<String, Integer> infoMap = new HashMap<>();

        String accepted_id;
        int correct;
        int attempts;

        String[] columns = new String[] {"_id", "accepted_id",
                "answered_correctly", "date"};
        String orderBy = "accepted_id ASC, date ASC";
        Cursor c = db.query("questions_logs_v2", columns, null, null, null, null, orderBy, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            accepted_id = c.getString(c.getColumnIndex("accepted_id"));
            attempts = QuestionFragment.calculateScore(0,
                    c.getInt(c.getColumnIndex("answered_correctly")) > 0);
            infoMap.put(accepted_id, attempts);

            while (c.moveToNext()) {
                String accepted_id2 = c.getString(c.getColumnIndex("accepted_id"));
                correct = c.getInt(c.getColumnIndex("answered_correctly"));

                // Sorting by accepted_id makes each question's logs contiguous, so a changed id
                // means the previous question is complete and its score can be stored.
                if (TextUtils.equals(accepted_id2, accepted_id)) {
                    attempts = QuestionFragment.calculateScore(attempts, correct > 0);
                } else {
                    infoMap.put(accepted_id, attempts);
                    attempts = QuestionFragment.calculateScore(0, correct > 0);
                    accepted_id = accepted_id2;
                }
            }

            // The last question's score is stored after the loop, because no id change follows it.
            infoMap.put(accepted_id, attempts);
            c.close();

            for (Map.Entry<String, Integer> entry : infoMap.entrySet()) {
                saveQuestionAttempts(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Topic indexes of this set's unlocked categories, in no set order since the query has no
     * ORDER BY.
     */
    public List<Long> getUnlockedTopicIds() {
        List<Long> topicIds = new ArrayList<>();
        String[] columns = new String[] {"topic_index"};
        Cursor cursor = db.query(categoriesTable, columns,
                "is_locked=0", null, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                topicIds.add(cursor.getLong(cursor.getColumnIndex("topic_index")));
            } while (cursor.moveToNext());
            cursor.close();
        }
        return topicIds;
    }

    // Both sets map to the same vehicle index
    private static int primaryToInt(boolean isPrimary) {
        return 1;
    }
}
