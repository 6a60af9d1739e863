/*
 * Creates and opens the app's single SQLite file through one shared helper. On first open,
 * onCreate builds all five tables: rules, contacts, rule_executed, reply_stats and
 * answer_replacements. Other code reaches the database only through getInstance, so every caller
 * shares one helper and its connection.
 */
package jb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database: the rules, the contacts that wrote, which rule answered whom, the
 * statistics of each sent reply and the answer replacements (tags %name%).
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper calls onCreate only when this file doesn't exist yet. Raising the version
     * makes it call onUpgrade on existing installs instead.
     */
    private static final String DATABASE_NAME = "autoresponder.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * The one shared helper, made lazily by getInstance.
     */
    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so two threads can't each build a helper. The application context is kept
     * rather than the caller's, so the helper holds no activity or service alive.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Rows that are inserted without contacts or ignored_contacts read back as an empty
        // string, not null. The columns disabled, specific_times, pause_value and show_ad read
        // back as 0 when left out.
        db.execSQL("CREATE TABLE rules ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "order_id2 REAL, "
                + "label TEXT, "
                + "received_message TEXT, "
                + "reply_message TEXT, "
                + "recipients TEXT, "
                + "contacts TEXT DEFAULT '', "
                + "ignored_contacts TEXT DEFAULT '', "
                + "reply_delay TEXT, "
                + "reply_delay_max TEXT, "
                + "multiple_reply_delay TEXT, "
                + "multiple_reply_delay_max TEXT, "
                + "disabled INTEGER DEFAULT 0, "
                + "pattern_matching TEXT, "
                + "multiple_replies TEXT, "
                + "specific_times INTEGER DEFAULT 0, "
                + "monday TEXT, "
                + "tuesday TEXT, "
                + "wednesday TEXT, "
                + "thursday TEXT, "
                + "friday TEXT, "
                + "saturday TEXT, "
                + "sunday TEXT, "
                + "pause_type TEXT, "
                + "pause_value INTEGER DEFAULT 0, "
                + "show_ad INTEGER DEFAULT 0, "
                + "subrule_of INTEGER, "
                + "go_to_rule INTEGER, "
                + "req_screen_off INTEGER, "
                + "req_charging INTEGER, "
                + "req_silent INTEGER, "
                + "req_do_not_disturb INTEGER, "
                + "req_car_mode INTEGER, "
                + "prev_rule_timeout INTEGER, "
                + "priority_alert INTEGER, "
                + "probability REAL, "
                + "package_names TEXT)");
        // received_count and reply_count start at 0 when an insert leaves them out, so an SQL
        // increment starts from zero instead of staying NULL.
        db.execSQL("CREATE TABLE contacts ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "contact_name TEXT, "
                + "is_group INTEGER, "
                + "is_test_chat INTEGER, "
                + "received_count INTEGER DEFAULT 0, "
                + "reply_count INTEGER DEFAULT 0, "
                + "first_message_timestamp INTEGER, "
                + "last_message_timestamp INTEGER, "
                + "first_reply_timestamp INTEGER, "
                + "last_reply_timestamp INTEGER, "
                + "last_notification_timestamp INTEGER, "
                + "last_notification_first_post_timestamp INTEGER, "
                + "cleverbot_cs TEXT)");
        // rule_id refers to rules._id by value only. No foreign key ties the two, so deleting a
        // rule leaves its rows here.
        db.execSQL("CREATE TABLE rule_executed ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "sender TEXT, "
                + "rule_id INTEGER, "
                + "message_count INTEGER, "
                + "timestamp INTEGER)");
        // Each row stores the contact name and both texts themselves rather than a contacts row
        // id, so it stays readable after other tables change.
        db.execSQL("CREATE TABLE reply_stats ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "messenger_package_name TEXT, "
                + "rule_id INTEGER, "
                + "timestamp INTEGER, "
                + "contact_name TEXT, "
                + "is_group INTEGER, "
                + "group_participant TEXT, "
                + "received_message TEXT, "
                + "reply_message TEXT, "
                + "multiple_reply_number INTEGER, "
                + "priority INTEGER, "
                + "received_count INTEGER, "
                + "is_test_message INTEGER)");
        // replaceVariables applies these in order_id order and wraps name in percent signs itself,
        // so name is stored without them.
        db.execSQL("CREATE TABLE answer_replacements ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name TEXT, "
                + "replacement TEXT, "
                + "order_id INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
