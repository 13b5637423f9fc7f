/*
 * Defines the SQLite schema for locally stored records. Nested BaseColumns classes hold each
 * table's name and column names, and private SQL strings built from those constants create or drop
 * the nine tables. DbHelper runs those strings when SQLiteOpenHelper creates, upgrades or
 * downgrades the database file. Callers name tables and columns through the nested class
 * constants, so queries and schema share one set of names. getDateTimeFormat gives a text pattern
 * for date-time values. Any schema change needs DATABASE_VERSION raised, and the upgrade that
 * follows discards every stored row.
 */
package ph.cylavel.rxbox.enai3c;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Contract for standalone storage of data
 */
public final class StandaloneRecordsContract {

    /**
     * Each type fragment starts with a space, so name plus type yields "patient_name TEXT".
     * COMMA_SEP has no space, giving "patient_name TEXT,patient_bithdate NUMERIC". These types set
     * SQLite column affinity, not strict types.
     */
    private static final String TEXT_TYPE = " TEXT";
    private static final String NUMERIC_TYPE = " NUMERIC";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String REAL_TYPE = " REAL";
    private static final String COMMA_SEP = ",";
    /**
     * Builds "CREATE TABLE patients (_id INTEGER PRIMARY KEY,patient_name TEXT,patient_bithdate
     * NUMERIC,patient_sex TEXT )". Declaring _id as INTEGER PRIMARY KEY makes it the rowid alias,
     * so SQLite assigns it whenever an insert leaves it out.
     */
    private static final String SQL_CREATE_PATIENTS =
            "CREATE TABLE " + Patients.TABLE_NAME + " (" +
                    Patients._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    Patients.COLUMN_NAME_PATIENT_NAME + TEXT_TYPE + COMMA_SEP +
                    Patients.COLUMN_NAME_PATIENT_BIRTHDATE + NUMERIC_TYPE + COMMA_SEP +
                    Patients.COLUMN_NAME_PATIENT_SEX + TEXT_TYPE +
                    " )";

    /**
     * IF EXISTS lets onUpgrade run even when this table is absent from the file. Without it the
     * DROP would throw, and the remaining drops and the re-create would never run.
     */
    private static final String SQL_DELETE_PATIENTS =
            "DROP TABLE IF EXISTS " + Patients.TABLE_NAME;

    /**
     * patient_id is a plain INTEGER with no REFERENCES clause, so SQLite does not check it against
     * patients._id, and deleting a patient leaves these rows in place. save_datetime has NUMERIC
     * affinity: a "yyyy-MM-dd HH:mm:ss" string does not read as a number and is kept as text,
     * while a numeric value is stored as a number.
     */
    private static final String SQL_CREATE_VITAL_SIGNS =
            "CREATE TABLE " + VitalSigns.TABLE_NAME + " (" +
                    VitalSigns._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    VitalSigns.COLUMN_NAME_PATIENT_ID + INTEGER_TYPE + COMMA_SEP +
                    VitalSigns.COLUMN_NAME_SAVE_DATETIME + NUMERIC_TYPE + COMMA_SEP +
                    VitalSigns.COLUMN_NAME_SYSTOLIC_BLOOD_PRESSURE + INTEGER_TYPE + COMMA_SEP +
                    VitalSigns.COLUMN_NAME_DIASTOLIC_BLOOD_PRESSURE + INTEGER_TYPE + COMMA_SEP +
                    VitalSigns.COLUMN_NAME_PULSE_RATE + INTEGER_TYPE + COMMA_SEP +
                    VitalSigns.COLUMN_NAME_RESPIRATION_RATE + INTEGER_TYPE + COMMA_SEP +
                    VitalSigns.COLUMN_NAME_OXYGEN_SATURATION + INTEGER_TYPE + COMMA_SEP +
                    VitalSigns.COLUMN_NAME_TEMPERATURE + REAL_TYPE +
                    " )";

    private static final String SQL_DELETE_VITAL_SIGNS =
            "DROP TABLE IF EXISTS " + VitalSigns.TABLE_NAME;

    /**
     * The created table is named labor_monitoring_records, because the LaborMonitoring constants
     * decide the name, not this field's name. temperature is REAL, so a reading such as 37.5 keeps
     * its decimals, while the other readings here have INTEGER affinity.
     */
    private static final String SQL_CREATE_PARTOGRAPH =
            "CREATE TABLE " + LaborMonitoring.TABLE_NAME + " (" +
                    LaborMonitoring._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    LaborMonitoring.COLUMN_NAME_PATIENT_ID + INTEGER_TYPE + COMMA_SEP +
                    LaborMonitoring.COLUMN_NAME_SAVE_DATETIME + NUMERIC_TYPE + COMMA_SEP +
                    LaborMonitoring.COLUMN_NAME_HOURS_IN_ACTIVE_LABOR + INTEGER_TYPE + COMMA_SEP +
                    LaborMonitoring.COLUMN_NAME_HOURS_SINCE_RUPTURED_MEMBRANES + INTEGER_TYPE + COMMA_SEP +
                    LaborMonitoring.COLUMN_NAME_RAPID_ASSESSMENT + TEXT_TYPE + COMMA_SEP +
                    LaborMonitoring.COLUMN_NAME_VAGINAL_BLEEDING + TEXT_TYPE + COMMA_SEP +
                    LaborMonitoring.COLUMN_NAME_AMNIOTIC_FLUID + TEXT_TYPE + COMMA_SEP +
                    LaborMonitoring.COLUMN_NAME_CONTRACTIONS_IN_TEN_MIN + INTEGER_TYPE + COMMA_SEP +
                    LaborMonitoring.COLUMN_NAME_FETAL_HEART_RATE + INTEGER_TYPE + COMMA_SEP +
                    LaborMonitoring.COLUMN_NAME_URINE_VOIDED + INTEGER_TYPE + COMMA_SEP +
                    LaborMonitoring.COLUMN_NAME_TEMPERATURE + REAL_TYPE + COMMA_SEP +
                    LaborMonitoring.COLUMN_NAME_PULSE_RATE + INTEGER_TYPE + COMMA_SEP +
                    LaborMonitoring.COLUMN_NAME_SYSTOLIC_BLOOD_PRESSURE + INTEGER_TYPE + COMMA_SEP +
                    LaborMonitoring.COLUMN_NAME_DIASTOLIC_BLOOD_PRESSURE + INTEGER_TYPE + COMMA_SEP +
                    LaborMonitoring.COLUMN_NAME_CERVICAL_DILATION + INTEGER_TYPE + COMMA_SEP +
                    LaborMonitoring.COLUMN_NAME_DELIVERY_OF_PLACENTA + NUMERIC_TYPE + COMMA_SEP +
                    LaborMonitoring.COLUMN_NAME_OXYTOCIN + NUMERIC_TYPE + COMMA_SEP +
                    LaborMonitoring.COLUMN_NAME_PROBLEM_NOTE + TEXT_TYPE +
                    " )";

    private static final String SQL_DELETE_PARTOGRAPH =
            "DROP TABLE IF EXISTS " + LaborMonitoring.TABLE_NAME;

    /**
     * The visit date column is stored as "date", not "visit_date", so queries must use
     * Prenatal.COLUMN_NAME_VISIT_DATE rather than a literal guessed from the constant's name.
     */
    private static final String SQL_CREATE_PRENATAL =
            "CREATE TABLE " + Prenatal.TABLE_NAME + " (" +
                    Prenatal._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    Prenatal.COLUMN_NAME_PATIENT_ID + INTEGER_TYPE + COMMA_SEP +
                    Prenatal.COLUMN_NAME_VISIT_DATE + NUMERIC_TYPE + COMMA_SEP +
                    Prenatal.COLUMN_NAME_VISIT_TYPE + TEXT_TYPE + COMMA_SEP +
                    Prenatal.COLUMN_NAME_NUTRITIONALLY_AT_RISK + NUMERIC_TYPE + COMMA_SEP +
                    Prenatal.COLUMN_NAME_PATIENT_NEEDS_TO_SEE_PHYSICIAN + NUMERIC_TYPE + COMMA_SEP +
                    Prenatal.COLUMN_NAME_FUNDIC_HEIGHT + INTEGER_TYPE + COMMA_SEP +
                    Prenatal.COLUMN_NAME_FETAL_HEART_RATE + INTEGER_TYPE + COMMA_SEP +
                    Prenatal.COLUMN_NAME_FHR_LOCATION + TEXT_TYPE + COMMA_SEP +
                    Prenatal.COLUMN_NAME_FHR_PRESENTATION + TEXT_TYPE + COMMA_SEP +
                    Prenatal.COLUMN_NAME_FUNDAL_GRIP + TEXT_TYPE + COMMA_SEP +
                    Prenatal.COLUMN_NAME_UMBILICAL_GRIP + TEXT_TYPE + COMMA_SEP +
                    Prenatal.COLUMN_NAME_PAWLICKS_GRIP + TEXT_TYPE + COMMA_SEP +
                    Prenatal.COLUMN_NAME_PELVIC_GRIP + TEXT_TYPE + COMMA_SEP +
                    Prenatal.COLUMN_NAME_DANGER_SIGNS + TEXT_TYPE + COMMA_SEP +
                    Prenatal.COLUMN_NAME_NEW_MEDICAL_CONDITIONS + TEXT_TYPE + COMMA_SEP +
                    Prenatal.COLUMN_NAME_OTHER_FINDINGS_AND_REMARKS + TEXT_TYPE +
                    " )";

    private static final String SQL_DELETE_PRENATAL =
            "DROP TABLE IF EXISTS " + Prenatal.TABLE_NAME;

    /**
     * prenatal_id, like patient_id, is an unconstrained INTEGER: the only link between a row here
     * and a prenatal row is the id value the caller stores.
     */
    private static final String SQL_CREATE_PRENATAL_IRON =
            "CREATE TABLE " + PrenatalIronSupplement.TABLE_NAME + " (" +
                    PrenatalIronSupplement._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    PrenatalIronSupplement.COLUMN_NAME_PATIENT_ID + INTEGER_TYPE + COMMA_SEP +
                    PrenatalIronSupplement.COLUMN_NAME_PRENATAL_ID + INTEGER_TYPE + COMMA_SEP +
                    PrenatalIronSupplement.COLUMN_NAME_SERVICE_SOURCE + TEXT_TYPE + COMMA_SEP +
                    PrenatalIronSupplement.COLUMN_NAME_FORMULARY + TEXT_TYPE + COMMA_SEP +
                    PrenatalIronSupplement.COLUMN_NAME_QUANTITY + INTEGER_TYPE + COMMA_SEP +
                    PrenatalIronSupplement.COLUMN_NAME_REMARKS + TEXT_TYPE +
                    " )";

    private static final String SQL_DELETE_PRENATAL_IRON =
            "DROP TABLE IF EXISTS " + PrenatalIronSupplement.TABLE_NAME;

    /**
     * Uses the same layout as the iron table, minus formulary and quantity.
     */
    private static final String SQL_CREATE_PRENATAL_VITAMIN_A =
            "CREATE TABLE " + PrenatalVitaminASupplement.TABLE_NAME + " (" +
                    PrenatalVitaminASupplement._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    PrenatalVitaminASupplement.COLUMN_NAME_PATIENT_ID + INTEGER_TYPE + COMMA_SEP +
                    PrenatalVitaminASupplement.COLUMN_NAME_PRENATAL_ID + INTEGER_TYPE + COMMA_SEP +
                    PrenatalVitaminASupplement.COLUMN_NAME_SERVICE_SOURCE + TEXT_TYPE + COMMA_SEP +
                    PrenatalVitaminASupplement.COLUMN_NAME_REMARKS + TEXT_TYPE +
                    " )";

    private static final String SQL_DELETE_PRENATAL_VITAMIN_A =
            "DROP TABLE IF EXISTS " + PrenatalVitaminASupplement.TABLE_NAME;

    /**
     * file_path has NUMERIC affinity, so a path string that does not read as a number is kept as
     * text.
     */
    private static final String SQL_CREATE_ECG =
            "CREATE TABLE " + Ecg.TABLE_NAME + " (" +
                    Ecg._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    Ecg.COLUMN_NAME_PATIENT_ID + INTEGER_TYPE + COMMA_SEP +
                    Ecg.COLUMN_NAME_DATETIME + NUMERIC_TYPE + COMMA_SEP +
                    Ecg.COLUMN_NAME_PATH + NUMERIC_TYPE +
                    " )";

    private static final String SQL_DELETE_ECG =
            "DROP TABLE IF EXISTS " + Ecg.TABLE_NAME;

    private static final String SQL_CREATE_CTG =
            "CREATE TABLE " + Ctg.TABLE_NAME + " (" +
                    Ctg._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    Ctg.COLUMN_NAME_PATIENT_ID + INTEGER_TYPE + COMMA_SEP +
                    Ctg.COLUMN_NAME_DATETIME + NUMERIC_TYPE + COMMA_SEP +
                    Ctg.COLUMN_NAME_PATH + NUMERIC_TYPE +
                    " )";

    private static final String SQL_DELETE_CTG =
            "DROP TABLE IF EXISTS " + Ctg.TABLE_NAME;

    private static final String SQL_CREATE_PARTOGRAPH_IMAGES =
            "CREATE TABLE " + PartographImages.TABLE_NAME + " (" +
                    PartographImages._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    PartographImages.COLUMN_NAME_PATIENT_ID + INTEGER_TYPE + COMMA_SEP +
                    PartographImages.COLUMN_NAME_DATETIME + NUMERIC_TYPE + COMMA_SEP +
                    PartographImages.COLUMN_NAME_PATH + NUMERIC_TYPE +
                    " )";

    private static final String SQL_DELETE_PARTOGRAPH_IMAGES =
            "DROP TABLE IF EXISTS " + PartographImages.TABLE_NAME;

    /**
     * A new instance is returned on every call because SimpleDateFormat holds mutable parse state
     * and is not thread-safe. Locale.US keeps the digits ASCII whatever the device locale. The
     * pattern carries no zone, so formatting and parsing use the JVM default time zone, and HH is
     * the 0 to 23 hour, as in "14:05:09".
     */
    public static SimpleDateFormat getDateTimeFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.US);
    }

    /* Inner class that defines the table contents */
    public static abstract class Patients implements BaseColumns {
        /**
         * BaseColumns supplies _ID ("_id"), which every CREATE string uses as its primary key. The
         * stored column name is the string value, not the constant's name, so queries should go
         * through these constants.
         */
        public static final String TABLE_NAME = "patients";
        public static final String COLUMN_NAME_PATIENT_NAME = "patient_name";
        public static final String COLUMN_NAME_PATIENT_BIRTHDATE = "patient_bithdate";
        public static final String COLUMN_NAME_PATIENT_SEX = "patient_sex";
    }

    public static abstract class VitalSigns implements BaseColumns {
        /**
         * systolic_bp, diastolic_bp, pulse_rate and temperature also exist in
         * labor_monitoring_records, so a join over both tables must qualify those names with a
         * table prefix.
         */
        public static final String TABLE_NAME = "vital_signs";
        public static final String COLUMN_NAME_PATIENT_ID = "patient_id";
        public static final String COLUMN_NAME_SAVE_DATETIME = "save_datetime";
        public static final String COLUMN_NAME_SYSTOLIC_BLOOD_PRESSURE = "systolic_bp";
        public static final String COLUMN_NAME_DIASTOLIC_BLOOD_PRESSURE = "diastolic_bp";
        public static final String COLUMN_NAME_PULSE_RATE = "pulse_rate";
        public static final String COLUMN_NAME_RESPIRATION_RATE = "respiration_rate";
        public static final String COLUMN_NAME_OXYGEN_SATURATION = "oxygen_saturation";
        public static final String COLUMN_NAME_TEMPERATURE = "temperature";
    }

    public static abstract class LaborMonitoring implements BaseColumns {
        /**
         * Changing a string value here renames the column only in newly created files. Existing
         * databases keep the old name until DATABASE_VERSION is raised and onUpgrade rebuilds the
         * tables.
         */
        public static final String TABLE_NAME = "labor_monitoring_records";
        public static final String COLUMN_NAME_PATIENT_ID = "patient_id";
        public static final String COLUMN_NAME_SAVE_DATETIME = "save_datetime";
        public static final String COLUMN_NAME_HOURS_IN_ACTIVE_LABOR = "hours_in_active_labor";
        public static final String COLUMN_NAME_HOURS_SINCE_RUPTURED_MEMBRANES = "hours_since_ruptured_membranes";
        public static final String COLUMN_NAME_RAPID_ASSESSMENT = "rapid_assessment";
        public static final String COLUMN_NAME_VAGINAL_BLEEDING = "vaginal_bleeding";
        public static final String COLUMN_NAME_AMNIOTIC_FLUID = "amniotic_fluid";
        public static final String COLUMN_NAME_CONTRACTIONS_IN_TEN_MIN = "contractions_in_ten_min";
        public static final String COLUMN_NAME_FETAL_HEART_RATE = "fetal_heart_rate";
        public static final String COLUMN_NAME_URINE_VOIDED = "urine_voided";
        public static final String COLUMN_NAME_TEMPERATURE = "temperature";
        public static final String COLUMN_NAME_PULSE_RATE = "pulse_rate";
        public static final String COLUMN_NAME_SYSTOLIC_BLOOD_PRESSURE = "systolic_bp";
        public static final String COLUMN_NAME_DIASTOLIC_BLOOD_PRESSURE = "diastolic_bp";
        public static final String COLUMN_NAME_CERVICAL_DILATION = "cervical_dilation";
        public static final String COLUMN_NAME_DELIVERY_OF_PLACENTA = "delivery_of_placenta";
        public static final String COLUMN_NAME_OXYTOCIN = "oxytocin";
        public static final String COLUMN_NAME_PROBLEM_NOTE = "problem_note";
    }

    public static abstract class Prenatal implements BaseColumns {
        public static final String TABLE_NAME = "prenatal";
        public static final String COLUMN_NAME_PATIENT_ID = "patient_id";
        public static final String COLUMN_NAME_VISIT_DATE = "date";
        public static final String COLUMN_NAME_VISIT_TYPE = "visit_type";
        public static final String COLUMN_NAME_NUTRITIONALLY_AT_RISK = "nutritionally_at_risk";
        public static final String COLUMN_NAME_PATIENT_NEEDS_TO_SEE_PHYSICIAN = "patient_needs_to_see_physician";
        public static final String COLUMN_NAME_FUNDIC_HEIGHT = "fundic_height";
        public static final String COLUMN_NAME_FETAL_HEART_RATE = "fetal_heart_rate";
        public static final String COLUMN_NAME_FHR_LOCATION = "fhr_location";
        public static final String COLUMN_NAME_FHR_PRESENTATION = "fhr_presentation";
        public static final String COLUMN_NAME_FUNDAL_GRIP = "fundal_grip";
        public static final String COLUMN_NAME_UMBILICAL_GRIP = "umbilical_grip";
        public static final String COLUMN_NAME_PAWLICKS_GRIP = "pawlicks_grip";
        public static final String COLUMN_NAME_PELVIC_GRIP = "pelic_grip";
        public static final String COLUMN_NAME_DANGER_SIGNS = "danger_signs";
        public static final String COLUMN_NAME_NEW_MEDICAL_CONDITIONS = "new_medical_conditions";
        public static final String COLUMN_NAME_OTHER_FINDINGS_AND_REMARKS = "other_findings_and_remarks";
    }


    public static abstract class PrenatalIronSupplement implements BaseColumns {
        public static final String TABLE_NAME = "prenatal_iron";
        public static final String COLUMN_NAME_PATIENT_ID = "patient_id";
        public static final String COLUMN_NAME_PRENATAL_ID = "prenatal_id";
        public static final String COLUMN_NAME_SERVICE_SOURCE = "service_source";
        public static final String COLUMN_NAME_FORMULARY = "formulary";
        public static final String COLUMN_NAME_QUANTITY = "quantity";
        public static final String COLUMN_NAME_REMARKS = "remarks";
    }

    public static abstract class PrenatalVitaminASupplement implements BaseColumns {
        public static final String TABLE_NAME = "prenatal_vitamin_a";
        public static final String COLUMN_NAME_PATIENT_ID = "patient_id";
        public static final String COLUMN_NAME_PRENATAL_ID = "prenatal_id";
        public static final String COLUMN_NAME_SERVICE_SOURCE = "service_source";
        public static final String COLUMN_NAME_REMARKS = "remarks";
    }

    public static abstract class Ecg implements BaseColumns {
        /**
         * Ecg, Ctg and PartographImages declare identical column strings and differ only in
         * TABLE_NAME.
         */
        public static final String TABLE_NAME = "ecg_images";
        public static final String COLUMN_NAME_PATIENT_ID = "patient_id";
        public static final String COLUMN_NAME_DATETIME = "date_time";
        public static final String COLUMN_NAME_PATH = "file_path";
    }

    public static abstract class Ctg implements BaseColumns {
        public static final String TABLE_NAME = "ctg_images";
        public static final String COLUMN_NAME_PATIENT_ID = "patient_id";
        public static final String COLUMN_NAME_DATETIME = "date_time";
        public static final String COLUMN_NAME_PATH = "file_path";
    }

    public static abstract class PartographImages implements BaseColumns {
        public static final String TABLE_NAME = "partograph_images";
        public static final String COLUMN_NAME_PATIENT_ID = "patient_id";
        public static final String COLUMN_NAME_DATETIME = "date_time";
        public static final String COLUMN_NAME_PATH = "file_path";
    }

    /**
     * Opens retrieved_records.db in the app's database directory. On the first getReadableDatabase
     * or getWritableDatabase call, SQLiteOpenHelper compares the version stored in the file with
     * DATABASE_VERSION. It then calls onCreate for a new file, onUpgrade when the stored version
     * is lower, or onDowngrade when it is higher.
     */
    public static class DbHelper extends SQLiteOpenHelper {
        // If you change the database schema, you must increment the database version.
        public static final int DATABASE_VERSION = 2;
        public static final String DATABASE_NAME = "retrieved_records.db";

        public DbHelper(Context context) {
            // The null factory selects the default cursor. The constructor itself does not open or
            // create the file.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // SQLiteOpenHelper runs onCreate inside a transaction, so a failing statement leaves
            // no partial schema. No table references another, so the order of these statements
            // does not matter. A new table needs its CREATE added here and its DROP added in
            // onUpgrade.
            db.execSQL(SQL_CREATE_PARTOGRAPH);
            db.execSQL(SQL_CREATE_VITAL_SIGNS);
            db.execSQL(SQL_CREATE_PATIENTS);
            db.execSQL(SQL_CREATE_PRENATAL);
            db.execSQL(SQL_CREATE_PRENATAL_IRON);
            db.execSQL(SQL_CREATE_PRENATAL_VITAMIN_A);
            db.execSQL(SQL_CREATE_ECG);
            db.execSQL(SQL_CREATE_CTG);
            db.execSQL(SQL_CREATE_PARTOGRAPH_IMAGES);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The upgrade policy is to discard the data and start over
            db.execSQL(SQL_DELETE_PARTOGRAPH);
            // Every table is dropped regardless of oldVersion and newVersion; going from version 1
            // to 2, for example, discards all patients and readings.
            db.execSQL(SQL_DELETE_VITAL_SIGNS);
            db.execSQL(SQL_DELETE_PATIENTS);
            db.execSQL(SQL_DELETE_PRENATAL);
            db.execSQL(SQL_DELETE_PRENATAL_IRON);
            db.execSQL(SQL_DELETE_PRENATAL_VITAMIN_A);
            db.execSQL(SQL_DELETE_ECG);
            db.execSQL(SQL_DELETE_CTG);
            db.execSQL(SQL_DELETE_PARTOGRAPH_IMAGES);
            // Running onCreate after the drops leaves a fresh, empty schema at newVersion. Without
            // it the database would be left with no tables.
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // SQLiteOpenHelper's default onDowngrade throws, so opening a file written with a
            // higher version would fail. Routing to onUpgrade instead wipes and rebuilds the file;
            // going from version 3 to 2, for example, drops all data.
            onUpgrade(db, oldVersion, newVersion);
        }
    }

}
