package com.bravevik.linkcloud2;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.util.Log;

import com.bravevik.linkcloud2.Notifiche.NotificheRicevute;
import com.bravevik.linkcloud2.Security.StrongAES;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class SQL extends SQLiteOpenHelper {

    private SQLiteDatabase dbexec;
    private static SQLiteDatabase dbexeccreate;

    private String DB_PATH;

    private SQL DBHelper;

    /**
     * Version handed to SQLiteOpenHelper; a file stored with a lower version gets onUpgrade with
     * its old number, so a schema change must raise this value and add a step guarded by
     * "oldVersion < newValue" at the end of onUpgrade.
     */
    private static final int DATABASE_VERSION = 28;
    /**
     * Table names, the database file name and PASS, the passphrase every method hands to
     * getWritableDatabase; an existing encrypted file only opens with the passphrase it was
     * created with, so PASS cannot change without rekeying that file.
     */
    private static final String DATABASE_NAME = "dbLinkCloud",
            TABLE_PROFILE = "utente",
            TABLE_IMPOSTAZIONI = "impostazioni",
            TABLE_TC = "tipi_centrale",
            TABLE_STORICO = "storico_eventi",
            TABLE_COMANDO = "comandi",
            TABLE_CUSTOM_COMANDI = "custom_comandi",
            TABLE_IMPIANTO = "impianti",
            TABLE_STORICO_CENTRALE = "storico_centrale",
            TABLE_RUBRICA = "rubrica",
            TABLE_EXTRA = "extra",
            TABLE_PWD_MD5 = "pwdmd5",
            TABLE_TVCC_APPS = "tvcc_apps",
            TABLE_NOTIFICHE = "notifiche",
            PASS = "N20x18T";

    /**
     * Column names used by the profile, impianti and tipi_centrale tables; KEY_MASCHERA_IMPIANTO
     * here and KEY_IMPIANTO below both resolve to the column name impianto, which custom_comandi
     * and impianti each carry.
     */
    private static final String KEY_TESTI = "testi_custom",
            KEY_GESTIONE = "getione",
            KEY_AVVISO_RUBRICA ="avviso_rubrica",
            KEY_AVVISO_SMS ="avviso_sms",

    KEY_USERID = "id_utente",
            KEY_NOME_UTENTE = "nome_utente",
            KEY_PASS = "password",
            KEY_EMAIL = "email",
            KEY_FINGER = "impronta",
            KEY_REMEMBER = "ricordami",
            KEY_FCM_TOKEN = "fcm_token",
            KEY_AUTOSTART_FLAG = "autostart",
            KEY_MASCHERA_IMPIANTO = "impianto",
            KEY_NOME_IMP_UTENTE = "nome_imp_utente",
            KEY_ENABLED_APP_MODE = "selected_app_mode",
            KEY_FIRST_APP_MODE = "first_app_mode",
            KEY_CLOUD_PERMISSIONS = "cloud_permissions",
            KEY_APP_MODE = "app_mode",
            KEY_FOG_MODE = "fog_mode";

    /**
     * Columns of tvcc_apps; KEY_TVCC_APK_NAME also names a column of impianti, where
     * updateCurrentTVCCSelection records the package chosen for one system and getTVCCApps
     * compares against it.
     */
    private static final String KEY_TVCC_APP_ID = "id_impianto",
            KEY_TVCC_APP_NAME = "app_name",
            KEY_TVCC_APP_MANUFACTURER = "app_manufacturer",
            KEY_TVCC_APP_DESCRIPTION = "app_description",
            KEY_TVCC_APP_ENABLED = "app_enabled",
            KEY_TVCC_APK_NAME = "package_name";

    /**
     * Columns for command masks, custom commands, the contacts table and the central message
     * history; tel belongs to impianti and custom_comandi, telefono to storico_centrale and
     * rubrica, and both hold a system's phone number.
     */
    private static final String KEY_TIPO_COMANDO = "tipo_comando", KEY_MASCHERA = "maschera",
            KEY_ID_PERS = "id_pers", KEY_NOME_PERS = "nome_pers", KEY_TEL = "tel", KEY_COMANDO_PERS = "comando_pers",
            KEY_ID_CONTATTO = "id_contatto", KEY_NUMERO_CONTATTO = "numero_contatto", KEY_NUM = "number",
            KEY_TELEFONO = "telefono", KEY_MESSAGGIO = "messaggio", KEY_MESSAGGIO_ORA = "data_ricezione";

    /**
     * Columns of tipi_centrale: counts of programs, inputs and outputs, per-type numbers for the
     * technical inputs, the scenario count and the contact count; the seeded rows put -1 in
     * several of these fields.
     */
    private static final String KEY_NPROG = "n_prog", KEY_NING = "n_ing",
            KEY_NUSC = "n_usc", KEY_INRETE = "ing_rete", KEY_INBAT = "ing_bat", KEY_IN24 = "ing24",
            KEY_INFAIL = "in_fail", KEY_INCHIAVE = "in_chiave", KEY_IN24PER = "ing24_per",
            KEY_INSENSBAT = "in_sens_bat", KEY_INSENSVITA = "in_sens_vita", KEY_INLOCK = "ing_lock", KEY_SCENARI = "scenari",
            KEY_NUM_CONTATTI = "n_contatti";

    /**
     * Columns of storico_eventi; info holds a system's phone number, which is the value updateNr
     * rewrites and deleteSys and getEvents match on.
     */
    private static final String KEY_EVENTID = "id_evento", KEY_TIPO_EVENTO = "tipo_evento",
            KEY_DATAORA_EVENTO = "data_ora", KEY_CAUSA_EVENTO = "causa", KEY_INFO_EVENTO = "info",
            KEY_DETAILS = "dettagli";

    /**
     * Columns of impianti; chiave holds the StrongAES output for the access code, selezionata
     * marks the selected system with 1, and impianto holds a type name matched against
     * tipi_centrale.nome_imp.
     */
    private static final String KEY_IMPIANTO = "impianto",
            KEY_CHIAVE = "chiave",
            KEY_NOME_IMP = "nome_imp",
            KEY_SELECT = "selezionata",
            KEY_TOOGLE = "toogle",
            KEY_PWD_CLOUD = "pwd_cloud",
            KEY_USER_CLOUD = "user_cloud";

    /**
     * Single column of the extra table, where insert_extra stores the salt string that getSHA
     * reads back.
     */
    private static final String KEY_SHA = "sha";

    /**
     * crypt and iv hold the second and third elements of the StrongAES.Cipher result kept next to
     * chiave; getCrypt reads them back for the selected system.
     */
    private static final String KEY_CRYPT = "crypt",
            KEY_IV = "iv",
            KEY_SALT = "salt";

    /**
     * ultimo_stato and credito hold text per system; codice_cloud is a column of both impianti and
     * notifiche, linking a notification to a system.
     */
    private static final String KEY_LAST_STATUS = "ultimo_stato",
            KEY_LAST_TIMESTMP = "ultimo_timestmp",
            KEY_NOME_UTENTE_MD = "nome_utente",
            KEY_PWD_MD = "pwd", KEY_CREDITO = "credito",
            //cloud keys
            KEY_CLOUD_CODE_CP = "codice_cloud",
            KEY_CODE = "cloud_code";

    /**
     * Per-system notification settings in impianti: the on/off flag, the sound flag, the enabled
     * list and the two sound choices.
     */
    private static final String KEY_NOTIFICHE = "notifiche",
            KEY_NOTIFICHE_SONORE = "notifiche_sonore",
            KEY_NOTIFICHE_ABILITATE = "notifiche_abilitate",
            KEY_SUONO_NOT_BASE = "notifiche_base",
            KEY_SUONO_NOT_ALLARME = "notifiche_allarme";

    /**
     * Cloud counterparts of crypt and iv, written by updateCryptCloud from the CipherCloud result.
     */
    private static final String KEY_IV_CLOUD = "iv_cloud",
            KEY_CRYPT_CLOUD = "crypt_cloud";

    /**
     * Columns of the notifiche table, read back as a whole row by getNotificheRicevute.
     */
    private static final String KEY_ID_NOTIFICA = "id_notifica",
            KEY_TIMESTAMP = "timestamp",
            KEY_TYPE = "type",
            KEY_SUBTYPE = "subtype",
            KEY_TITLE = "title",
            KEY_BODY = "body",
            KEY_ALARMID = "alarm_id",
            KEY_PREVIEW = "preview";

    /**
     * Autoincrement key of storico_centrale; no method reads it back.
     */
    private static final String KEY_EVENT_TC_ID = "id_evento_centrale";

    /**
     * Profile table; the methods that change it pass no WHERE clause, so each of them rewrites
     * every row in it, and the getters read only the first row.
     */
    private static String CREATE_PROFILE_TABLE = "CREATE TABLE " + TABLE_PROFILE + "("
            + KEY_USERID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + KEY_NOME_UTENTE + " TEXT,"
            + KEY_EMAIL + " TEXT,"
            + KEY_PASS + " TEXT,"
            + KEY_FINGER + " INTEGER,"
            + KEY_GESTIONE + " TEXT,"
            + KEY_AVVISO_SMS + " INTEGER,"
            + KEY_REMEMBER + " INTEGER,"
            + KEY_AVVISO_RUBRICA + " INTEGER,"
            + KEY_FCM_TOKEN + " TEXT,"
            + KEY_AUTOSTART_FLAG + " INTEGER);";

    /**
     * One row per system type; nome_imp is the primary key, so a second insert with the same type
     * name is refused; app_mode and fog_mode come last because version 21 appends them to older
     * files.
     */
    private static String CREATE_TIPI_IMP_TABLE = "CREATE TABLE " + TABLE_TC + "("
            + KEY_NOME_IMP + " TEXT PRIMARY KEY,"
            + KEY_NPROG + " INTEGER,"
            + KEY_NING + " INTEGER,"
            + KEY_NUSC + " INTEGER,"
            + KEY_INRETE + " INTEGER,"
            + KEY_INBAT + " INTEGER,"
            + KEY_IN24 + " INTEGER,"
            + KEY_INFAIL + " INTEGER,"
            + KEY_INCHIAVE + " INTEGER,"
            + KEY_IN24PER + " INTEGER,"
            + KEY_INSENSBAT + " INTEGER,"
            + KEY_INSENSVITA + " INTEGER,"
            + KEY_INLOCK + " INTEGER,"
            + KEY_SCENARI + " INTEGER,"
            + KEY_NUM_CONTATTI + " INTEGER,"
            + KEY_APP_MODE + " INTEGER,"
            + KEY_FOG_MODE + " INTEGER " + ");";

    /**
     * Event history; data_ora has NUMERIC affinity, so a value that looks like a number is stored
     * as one while other text stays text.
     */
    private static String CREATE_STORICO_TABLE = "CREATE TABLE " + TABLE_STORICO + "("
            + KEY_EVENTID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + KEY_TIPO_EVENTO + " TEXT,"
            + KEY_DATAORA_EVENTO + " NUMERIC,"
            + KEY_CAUSA_EVENTO + " TEXT,"
            + KEY_INFO_EVENTO + " TEXT,"
            + KEY_DETAILS + " TEXT" + ");";

    /**
     * One mask string per command type; tipo_comando is the primary key, so each type maps to one
     * mask and getComando returns at most one row.
     */
    private static String CREATE_COMANDI_TABLE = "CREATE TABLE " + TABLE_COMANDO + "("
            + KEY_TIPO_COMANDO + " TEXT PRIMARY KEY,"
            + KEY_MASCHERA + " TEXT" + ");";

    /**
     * User-defined commands, each tied to a system by tel and to its type by impianto; the same
     * name may appear under several systems.
     */
    private static String CREATE_CUSTOM_COMANDI_TABLE = "CREATE TABLE " + TABLE_CUSTOM_COMANDI + "("
            + KEY_ID_PERS + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + KEY_MASCHERA_IMPIANTO + " TEXT,"
            + KEY_TEL + " TEXT,"
            + KEY_COMANDO_PERS + " TEXT,"
            + KEY_NOME_PERS + " TEXT" + ");";

    /**
     * Systems table; nome_imp_utente is the primary key, so display names are unique, while tel
     * has no unique constraint and lookups by tel take the first matching row.
     */
    private static String CREATE_IMPIANTO_TABLE = "CREATE TABLE " + TABLE_IMPIANTO + "("
            + KEY_NOME_IMP_UTENTE + " TEXT PRIMARY KEY,"
            + KEY_TEL + " TEXT,"
            + KEY_CHIAVE + " TEXT,"
            + KEY_IMPIANTO + " TEXT,"
            + KEY_TESTI + " TEXT,"
            + KEY_SELECT + " INTEGER,"
            + KEY_LAST_STATUS + " TEXT,"
            + KEY_LAST_TIMESTMP + " TEXT,"
            + KEY_TOOGLE + " TEXT,"
            + KEY_CREDITO + " TEXT,"
            + KEY_TVCC_APK_NAME + " TEXT,"
            + KEY_CRYPT + " TEXT,"
            + KEY_IV + " TEXT,"
            + KEY_NOTIFICHE + " INTEGER,"
            + KEY_NOTIFICHE_SONORE + " TEXT,"
            + KEY_NOTIFICHE_ABILITATE + " TEXT,"
            + KEY_SUONO_NOT_BASE + " TEXT,"
            + KEY_SUONO_NOT_ALLARME + " TEXT,"
            + KEY_CLOUD_CODE_CP + " TEXT,"
            + KEY_PWD_CLOUD + " TEXT,"
            + KEY_USER_CLOUD + " TEXT,"
            + KEY_IV_CLOUD + " TEXT,"
            + KEY_CRYPT_CLOUD + " TEXT,"
            + KEY_ENABLED_APP_MODE + " INTEGER,"
            + KEY_FIRST_APP_MODE + " INTEGER,"
            + KEY_CLOUD_PERMISSIONS + " TEXT" + ");";

    /**
     * Text messages per system: sender number, message body and the received time as text.
     */
    private static String CREATE_STORICO_TC_TABLE = "CREATE TABLE " + TABLE_STORICO_CENTRALE + "("
            + KEY_EVENT_TC_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + KEY_TELEFONO + " TEXT,"
            + KEY_MESSAGGIO + " TEXT,"
            + KEY_MESSAGGIO_ORA + " TEXT" + ");";

    /**
     * Contact slots per system: telefono is the system number, numero_contatto holds the contact
     * name written by Insert_contatto, and number holds the slot number.
     */
    private static String CREATE_RUBRICA_TABLE = "CREATE TABLE " + TABLE_RUBRICA + "("
            + KEY_ID_CONTATTO + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + KEY_NUMERO_CONTATTO + " TEXT,"
            + KEY_TELEFONO + " TEXT,"
            + KEY_NUM + " TEXT" + ");";

    /**
     * Holds the salt text; the table has only the sha column.
     */
    private static String CREATE_EXTRA_TABLE = "CREATE TABLE " + TABLE_EXTRA + "("
            + KEY_SHA + " TEXT " + ");";

    /**
     * Camera apps offered for a system; getTVCCApps lists only rows whose app_enabled is 1.
     */
    private static String CREATE_TVCC_APPS_TABLE = "CREATE TABLE " + TABLE_TVCC_APPS + "("
            + KEY_TVCC_APP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + KEY_TVCC_APP_NAME + " TEXT,"
            + KEY_TVCC_APK_NAME + " TEXT,"
            + KEY_TVCC_APP_MANUFACTURER + " TEXT,"
            + KEY_TVCC_APP_DESCRIPTION + " TEXT,"
            + KEY_TVCC_APP_ENABLED + " INTEGER" + ");";

    /**
     * Received notifications, listed by getNotificheRicevute and deleted one at a time by
     * remove_notifica or all at once by deleteAllNotifications.
     */
    private static String CREATE_NOTIFICHE_TABLE = "CREATE TABLE " + TABLE_NOTIFICHE + "("
            + KEY_ID_NOTIFICA + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + KEY_TIMESTAMP + " TEXT,"
            + KEY_CLOUD_CODE_CP + " TEXT,"
            + KEY_NUM + " TEXT,"
            + KEY_TYPE + " TEXT,"
            + KEY_SUBTYPE + " TEXT,"
            + KEY_TITLE + " TEXT,"
            + KEY_BODY + " TEXT,"
            + KEY_ALARMID + " TEXT,"
            + KEY_PREVIEW + " TEXT" + ");";

    /**
     * Row carrier built by getTVCCApps for one installed camera app; selected is 1 when the app's
     * package equals the package stored for the system asked about, else 0.
     */
    public class TVCCApp{
        int id;
        String package_name;
        String app_name;
        String manufacturer;
        String desc;
        int selected;
        Context context;
        public TVCCApp(int ID, String package_name, String appname, String manufacturer,String desc,int selected){
            this.id = ID;
            this.package_name = package_name;
            this.app_name = appname;
            this.manufacturer = manufacturer;
            this.desc = desc;
            this.selected = selected;
        }
        public int ID(){
            return id;
        }
        public String getPackage() {
            return package_name;
        }
        public String getApp(){
            return app_name;
        }
        public String getManufacturer(){
            return manufacturer;
        }
        public String getDesc(){
            return desc;
        }
        /**
         * True only for the value 1; 0 or any other number gives false.
         */
        public Boolean isSelected(){
            if(selected == 1)
                return true;
            else return false;
        }

    }
    /**
     * One storico_eventi row as getEvents builds it; time keeps the data_ora value as text.
     */
    public class Evento{
        int id;
        String tipo;
        String time;
        String causa;
        String dettagli;
        public Evento(int ID, String tipo, String time, String causa, String dettagli){
            this.id = ID;
            this.tipo = tipo;
            this.time = time;
            this.causa = causa;
            this.dettagli = dettagli;
        }
        public int ID(){
            return id;
        }
        public String Tipo(){
            return tipo;
        }
        public String Time(){
            return time;
        }
        public String Causa(){
            return causa;
        }
        public String Dettagli(){
            return dettagli;
        }
    }
    /**
     * Name and command text of one custom command, as returned by getCustomComando and
     * getCustomComandoFromName.
     */
    public class Pers{
        protected String nome;
        protected String comando;
        public Pers(String nome, String comando){
            this.nome = nome;
            this.comando = comando;
        }
        public String Nome(){
            return nome;
        }
        public String Comando(){
            return comando;
        }
    }

    /**
     * Registers the database name and version with the helper; the file is only opened later, by
     * the first getWritableDatabase(PASS).
     */
    public SQL(Context c) {
        super(c, DATABASE_NAME, null, DATABASE_VERSION);
        // Loads the SQLCipher native libraries, which must be in place before the first
        // getWritableDatabase(PASS) call opens the encrypted file.
        SQLiteDatabase.loadLibs(c);

    }

    // Doubles single quotes so a value can be placed inside a quoted SQL literal
    private static String sqlEscape(String value) {
        // String.valueOf turns a null into the text "null", so a null argument matches the literal
        // 'null'; "it's" becomes "it''s", which keeps the quote inside the SQL string literal.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Builds all eleven tables of a fresh database in their current shape, including every column
     * the upgrade steps add, so a new install at version 28 never runs onUpgrade; it inserts no
     * rows, so the seed rows written in onUpgrade reach only upgraded files.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(CREATE_PROFILE_TABLE);
        db.execSQL(CREATE_TIPI_IMP_TABLE);
        db.execSQL(CREATE_STORICO_TABLE);
        db.execSQL(CREATE_COMANDI_TABLE);
        db.execSQL(CREATE_IMPIANTO_TABLE);
        db.execSQL(CREATE_STORICO_TC_TABLE);
        db.execSQL(CREATE_EXTRA_TABLE);
        db.execSQL(CREATE_RUBRICA_TABLE);
        db.execSQL(CREATE_CUSTOM_COMANDI_TABLE);
        db.execSQL(CREATE_TVCC_APPS_TABLE);
        db.execSQL(CREATE_NOTIFICHE_TABLE);

    }

    /**
     * Runs each step whose threshold is above oldVersion, in ascending order, so a file several
     * versions behind replays every step it missed; the steps use the db handle passed in, because
     * calling getWritableDatabase from inside this callback would ask the helper to open the
     * database recursively.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e("value","old version " + oldVersion + " newVersion " + newVersion);
        // Steps below version 15 share this try: an exception in any of them logs and returns, and
        // then none of the steps from version 15 onward run during this upgrade.
        try {
            if (oldVersion < 2)
                db.execSQL(CREATE_CUSTOM_COMANDI_TABLE);

            // Adds the dettagli column that getEvents reads for each event.
            if (oldVersion < 3)
                db.execSQL("ALTER TABLE " + TABLE_STORICO
                        + " ADD COLUMN " + KEY_DETAILS + " TEXT");

            // Two separate tries, so a column that already exists does not stop the mask row from
            // being added, and a mask row that already exists does not undo the column.
            if (oldVersion < 5) {
                try {
                    db.execSQL("ALTER TABLE " + TABLE_IMPIANTO
                            + " ADD COLUMN " + KEY_CREDITO + " TEXT");
                } catch (Exception e) {
                    /*Column already added*/
                }

                try {
                    // Raw INSERT with positional values fills tipo_comando then maschera; a tipo
                    // that is already present breaks the primary key and throws, which the catch
                    // absorbs.
                    db.execSQL(String.format("INSERT INTO %s VALUES (%s, %s);", TABLE_COMANDO, "'AbInst'", "'COD.ABINST'"));
                } catch (Exception e) {
                    /*Data already exist*/
                }
            }

            // Repeats the version 5 column addition; when the column already exists the ALTER
            // throws and the catch keeps the upgrade going.
            if (oldVersion < 6) {
                try {
                    db.execSQL("ALTER TABLE " + TABLE_IMPIANTO
                            + " ADD COLUMN " + KEY_CREDITO + " TEXT");
                } catch (Exception e) {
                    /*Column already added*/
                }
            }

            // Seeds one type with 8 programs, 46 inputs and 40 outputs and -1 in every technical
            // input field, plus its command mask row.
            if (oldVersion < 7) {
                ContentValues values = new ContentValues();
                values.put(KEY_NOME_IMP, "Domotec");
                values.put(KEY_NPROG, 8);
                values.put(KEY_NING, 46);
                values.put(KEY_NUSC, 40);
                values.put(KEY_INRETE, -1);
                values.put(KEY_INBAT, -1);
                values.put(KEY_IN24, -1);
                values.put(KEY_INFAIL, -1);
                values.put(KEY_INCHIAVE, -1);
                values.put(KEY_IN24PER, -1);
                values.put(KEY_INSENSBAT, -1);
                values.put(KEY_INSENSVITA, -1);
                values.put(KEY_INLOCK, -1);
                values.put(KEY_SCENARI, 0);
                values.put(KEY_NUM_CONTATTI, 0);

                db.insert(TABLE_TC, null, values);
                db.execSQL(String.format("INSERT INTO %s VALUES (%s, %s);", TABLE_COMANDO, "'Domotec'", "'CC COMANDO_COD'"));
            }
            // Renames to the version 7 name any type row whose counts are 8, 46 and 40, matching
            // it by counts rather than by name.
            if (oldVersion < 8) {
                ContentValues values = new ContentValues();
                values.put(KEY_NOME_IMP, "Domotec");

                db.update(TABLE_TC, values, KEY_NPROG + " = 8" + " AND " + KEY_NING + " = 46" + " AND " + KEY_NUSC + " = 40", null);
            }

            // Seeds a type with 8 programs, 128 inputs, 120 outputs, technical inputs 9 to 16, no
            // lock input (-1), 5 scenarios and 16 contacts.
            if (oldVersion < 9) {
                ContentValues values = new ContentValues();
                values.put(KEY_NOME_IMP, "SuperLink2_120");
                values.put(KEY_NPROG, 8);
                values.put(KEY_NING, 128);
                values.put(KEY_NUSC, 120);
                values.put(KEY_INRETE, 9);
                values.put(KEY_INBAT, 10);
                values.put(KEY_IN24, 11);
                values.put(KEY_INFAIL, 12);
                values.put(KEY_INCHIAVE, 13);
                values.put(KEY_IN24PER, 14);
                values.put(KEY_INSENSBAT, 15);
                values.put(KEY_INSENSVITA, 16);
                values.put(KEY_INLOCK, -1);
                values.put(KEY_SCENARI, 5);
                values.put(KEY_NUM_CONTATTI, 16);
                db.insert(TABLE_TC, null, values);
            }



            // Creates the camera-app table and seeds seven enabled rows with one ContentValues;
            // each put replaces the previous value under the same key, so each insert carries a
            // full new row, and the ALTER at the end adds package_name to impianti.
            if (oldVersion < 11) {
                db.execSQL(CREATE_TVCC_APPS_TABLE);
                ContentValues values = new ContentValues();
                values.put(KEY_TVCC_APK_NAME, "com.provisiontwo.isr");
                values.put(KEY_TVCC_APP_NAME,"PROVISION CAM 2");
                values.put(KEY_TVCC_APP_ENABLED,1);
                values.put(KEY_TVCC_APP_MANUFACTURER,"PROVISION-ISR");
                values.put(KEY_TVCC_APP_DESCRIPTION,"PROVISION NVR DVR IP CAM APP");

                db.insert(TABLE_TVCC_APPS, null, values);

                values.put(KEY_TVCC_APK_NAME, "pnv.pnv2.client");
                values.put(KEY_TVCC_APP_NAME,"PROVISION PNV2");
                values.put(KEY_TVCC_APP_ENABLED,1);
                values.put(KEY_TVCC_APP_MANUFACTURER,"PROVISION-ISR");
                values.put(KEY_TVCC_APP_DESCRIPTION,"PROVISION SMART IP PTZ CAM APP");

                db.insert(TABLE_TVCC_APPS, null, values);

                values.put(KEY_TVCC_APK_NAME, "com.mm.android.direct.gdmssphoneLite");
                values.put(KEY_TVCC_APP_NAME,"DAHUA gDMSS LITE");
                values.put(KEY_TVCC_APP_ENABLED,1);
                values.put(KEY_TVCC_APP_MANUFACTURER,"Zhejiang DAHUA Technology");
                values.put(KEY_TVCC_APP_DESCRIPTION,"DAHUA NVR XVR IP CAM LITE APP");

                db.insert(TABLE_TVCC_APPS, null, values);

                values.put(KEY_TVCC_APK_NAME, "com.mm.android.direct.gdmssphone");
                values.put(KEY_TVCC_APP_NAME,"DAHUA gDMSS PLUS");
                values.put(KEY_TVCC_APP_ENABLED,1);
                values.put(KEY_TVCC_APP_MANUFACTURER,"Zhejiang DAHUA Technology");
                values.put(KEY_TVCC_APP_DESCRIPTION,"DAHUA NVR XVR IP CAM PLUS APP");

                db.insert(TABLE_TVCC_APPS, null, values);

                values.put(KEY_TVCC_APK_NAME, "com.mm.android.easy4ip");
                values.put(KEY_TVCC_APP_NAME,"DAHUA IMOU APP EX EASY4IP");
                values.put(KEY_TVCC_APP_ENABLED,1);
                values.put(KEY_TVCC_APP_MANUFACTURER,"Zhejiang DAHUA Technology");
                values.put(KEY_TVCC_APP_DESCRIPTION,"DAHUA SMART CAM APP");

                db.insert(TABLE_TVCC_APPS, null, values);

                values.put(KEY_TVCC_APK_NAME, "com.hikvision.hikconnect");
                values.put(KEY_TVCC_APP_NAME,"HIKVISION HIK-CONNECT");
                values.put(KEY_TVCC_APP_ENABLED,1);
                values.put(KEY_TVCC_APP_MANUFACTURER,"HIKVISION HQ");
                values.put(KEY_TVCC_APP_DESCRIPTION,"HIKVISION NVR XVR IP CAM PLUS APP");

                db.insert(TABLE_TVCC_APPS, null, values);

                values.put(KEY_TVCC_APK_NAME, "com.hyu.hyuconnect");
                values.put(KEY_TVCC_APP_NAME,"HYUNDAI HYU-CONNECT");
                values.put(KEY_TVCC_APP_ENABLED,1);
                values.put(KEY_TVCC_APP_MANUFACTURER,"HYUNDAI SECURITY AirSpace CCTV");
                values.put(KEY_TVCC_APP_DESCRIPTION,"HYUNDAI NVR XVR IP CAM PLUS APP");

                db.insert(TABLE_TVCC_APPS, null, values);

                db.execSQL("ALTER TABLE " + TABLE_IMPIANTO
                        + " ADD COLUMN " + KEY_TVCC_APK_NAME + " TEXT");

            }
            // Adds one more app row, then rewrites the name, manufacturer and description of the
            // existing row found by its package name.
            if (oldVersion < 12) {
                ContentValues values = new ContentValues();
                values.put(KEY_TVCC_APK_NAME, "com.videostar.eye");
                values.put(KEY_TVCC_APP_NAME,"VIDEOSTAR MOBILE");
                values.put(KEY_TVCC_APP_ENABLED,1);
                values.put(KEY_TVCC_APP_MANUFACTURER,"TOP SICUREZZA");
                values.put(KEY_TVCC_APP_DESCRIPTION,"VIDEOSTAR NVR DVR IP CAM APP");

                db.insert(TABLE_TVCC_APPS, null, values);

                ContentValues notcvalues = new ContentValues();
                notcvalues.put(KEY_TVCC_APP_NAME,"HYUNDAI HYU-CONNECT");
                notcvalues.put(KEY_TVCC_APP_MANUFACTURER,"HYUNDAI SECURITY AirSpace CCTV");
                notcvalues.put(KEY_TVCC_APP_DESCRIPTION,"HYUNDAI NVR XVR IP CAM PLUS APP");

                db.update(TABLE_TVCC_APPS, notcvalues, KEY_TVCC_APK_NAME + "= 'com.hyu.hyuconnect'", null);
            }

            // All ten ALTERs and the CREATE share one try: if one ALTER fails because its column
            // exists, the ALTERs after it and the notifications table creation are skipped.
            if (oldVersion < 13) {
                try{
                    db.execSQL("ALTER TABLE " + TABLE_IMPIANTO
                            + " ADD COLUMN " + KEY_NOTIFICHE + " INTEGER");
                    db.execSQL("ALTER TABLE " + TABLE_IMPIANTO
                            + " ADD COLUMN " + KEY_NOTIFICHE_SONORE + " TEXT");
                    db.execSQL("ALTER TABLE " + TABLE_IMPIANTO
                            + " ADD COLUMN " + KEY_NOTIFICHE_ABILITATE + " TEXT");
                    db.execSQL("ALTER TABLE " + TABLE_IMPIANTO
                            + " ADD COLUMN " + KEY_SUONO_NOT_BASE + " TEXT");
                    db.execSQL("ALTER TABLE " + TABLE_IMPIANTO
                            + " ADD COLUMN " + KEY_SUONO_NOT_ALLARME + " TEXT");

                    db.execSQL("ALTER TABLE " + TABLE_IMPIANTO
                            + " ADD COLUMN " + KEY_CLOUD_CODE_CP + " TEXT");

                    db.execSQL("ALTER TABLE " + TABLE_IMPIANTO
                            + " ADD COLUMN " + KEY_PWD_CLOUD + " TEXT");
                    db.execSQL("ALTER TABLE " + TABLE_IMPIANTO
                            + " ADD COLUMN " + KEY_USER_CLOUD + " TEXT");

                    db.execSQL("ALTER TABLE " + TABLE_IMPIANTO
                            + " ADD COLUMN " + KEY_IV_CLOUD + " TEXT");

                    db.execSQL("ALTER TABLE " + TABLE_IMPIANTO
                            + " ADD COLUMN " + KEY_CRYPT_CLOUD + " TEXT");

                    db.execSQL(CREATE_NOTIFICHE_TABLE);
                }
                catch(Exception e){
                    /*Columns already added*/
                }
            }

            // Seeds a type with 2 programs, 43 inputs, 3 outputs, technical inputs 5 to 11 with -1
            // for ing24_per and lock, no scenarios and 8 contacts.
            if (oldVersion < 14) {

                ContentValues values = new ContentValues();
                values.put(KEY_NOME_IMP, "LinkFOG");
                values.put(KEY_NPROG, 2);
                values.put(KEY_NING, 43);
                values.put(KEY_NUSC, 3);
                values.put(KEY_INRETE, 5);
                values.put(KEY_INBAT, 6);
                values.put(KEY_IN24, 7);
                values.put(KEY_INFAIL, 8);
                values.put(KEY_INCHIAVE, 9);
                values.put(KEY_IN24PER, -1);
                values.put(KEY_INSENSBAT, 10);
                values.put(KEY_INSENSVITA, 11);
                values.put(KEY_INLOCK, -1);
                values.put(KEY_SCENARI, 0);
                values.put(KEY_NUM_CONTATTI, 8);

                db.insert(TABLE_TC, null, values);
            }
        }
        catch (Exception e){
            Log.e("EXCEPTION", "exception on update db");
            return;
        }
        // From here each step has its own try, so a column or row that already exists only skips
        // that one statement group.
        if (oldVersion < 15){

            try{
                db.execSQL("ALTER TABLE " + TABLE_PROFILE
                        + " ADD COLUMN " + KEY_FCM_TOKEN + " TEXT");
            }
            catch(Exception e){
                /*Column already added*/
            }
        }

        if (oldVersion < 16){
            try{
                // The literal "autostart" is the same column name as KEY_AUTOSTART_FLAG.
                db.execSQL("ALTER TABLE " + TABLE_PROFILE
                        + " ADD COLUMN " + "autostart" + " INTEGER");
            }
            catch(Exception e){
                /*Column already added*/
            }
        }

        // Each try adds one column and then backfills it; when the ALTER throws because the column
        // exists, the backfill in that try is skipped as well, and a type name absent from the
        // table simply updates zero rows.
        if (oldVersion < 21){
            try{
                db.execSQL("ALTER TABLE " + TABLE_TC
                        + " ADD COLUMN " + KEY_APP_MODE + " INTEGER");


                // Sets app_mode 0 for the first three types listed and 2 for the remaining six.
                updateModAppDb(0, "Combinatore 26G", db);
                updateModAppDb(0, "Combinatore 35G", db);
                updateModAppDb(0, "Domotec", db);
                updateModAppDb(2, "Link 5", db);
                updateModAppDb(2, "LinkFOG", db);
                updateModAppDb(2, "Link 8", db);
                updateModAppDb(2, "Link 80", db);
                updateModAppDb(2, "SuperLink", db);
                updateModAppDb(2, "SuperLink2_120", db);


            }
            catch(Exception e){
                /*Column already added*/
            }

            try{
                db.execSQL("ALTER TABLE " + TABLE_TC
                        + " ADD COLUMN " + KEY_FOG_MODE + " INTEGER");

                // Sets fog_mode 1 for the first type listed and 0 for the other eight.
                updateModFogDb(1, "LinkFOG", db);
                updateModFogDb(0, "Combinatore 26G", db);
                updateModFogDb(0, "Combinatore 35G", db);
                updateModFogDb(0, "Domotec", db);
                updateModFogDb(0, "Link 5", db);
                updateModFogDb(0, "Link 8", db);
                updateModFogDb(0, "Link 80", db);
                updateModFogDb(0, "SuperLink", db);
                updateModFogDb(0, "SuperLink2_120", db);

            }
            catch(Exception e){
                /*Column already added*/
            }

            try{
                // Local name for the same table TABLE_IMPIANTO names.
                String TABLE_USER_SYSTEM = "impianti";
                db.execSQL("ALTER TABLE " + TABLE_USER_SYSTEM
                        + " ADD COLUMN " + KEY_ENABLED_APP_MODE + " INTEGER");

                // Starts every existing system at enabled app mode 0 once the column exists.
                updateAllImpEnabledModeSMSDb(db);

            }
            catch(Exception e){
                /*Column already added*/
            }

            try{
                String TABLE_USER_SYSTEM = "impianti";
                db.execSQL("ALTER TABLE " + TABLE_USER_SYSTEM
                        + " ADD COLUMN " + KEY_FIRST_APP_MODE + " INTEGER");
                // Starts every existing system at first app mode 0.
                updateAllImpFirstStartSMSDb(db);
            }
            catch(Exception e){
                /*Column already added*/
            }

            try{
                String TABLE_USER_SYSTEM = "impianti";
                db.execSQL("ALTER TABLE " + TABLE_USER_SYSTEM
                        + " ADD COLUMN " + KEY_CLOUD_PERMISSIONS + " TEXT");

            }
            catch(Exception e){
                /*Column already added*/
            }

        }

        if (oldVersion<22){
            try {
                // Adds a command mask through the handle-taking variant, which does not reopen the
                // database.
                insert_comando_db("SparoNebbiogeno", "COD.FOG", db);
            } catch (Exception e) {
                /*Data already exist*/
            }
        }

        // The mask row and the five type rows each sit in their own try; the five types all use
        // technical inputs 241 to 248, no lock input, 16 contacts, app_mode 2 and fog_mode 1.
        if (oldVersion<23){
            try {
                insert_comando_db("Reset", "COD.RESTART SISTEMA", db);
            } catch (Exception e) {
                /*Data already exist*/
            }


            try{
                ContentValues values = new ContentValues();
                values.put(KEY_NOME_IMP, "superlink3_120");
                values.put(KEY_NPROG, 8);
                values.put(KEY_NING, 128);
                values.put(KEY_NUSC, 128);
                values.put(KEY_INRETE, 241);
                values.put(KEY_INBAT, 242);
                values.put(KEY_IN24, 243);
                values.put(KEY_INFAIL, 244);
                values.put(KEY_INCHIAVE, 245);
                values.put(KEY_IN24PER, 246);
                values.put(KEY_INSENSBAT, 247);
                values.put(KEY_INSENSVITA, 248);
                values.put(KEY_INLOCK, -1);
                values.put(KEY_SCENARI, 16);
                values.put(KEY_NUM_CONTATTI, 16);
                values.put(KEY_APP_MODE, 2);
                values.put(KEY_FOG_MODE, 1);

                db.insert(TABLE_TC, null, values);
            }
            catch(Exception e){
                /*Data already exist*/
            }

            // Differs from the previous row in 16 programs and 240 inputs.
            try{
                ContentValues values = new ContentValues();
                values.put(KEY_NOME_IMP, "superlink3_240");
                values.put(KEY_NPROG, 16);
                values.put(KEY_NING, 240);
                values.put(KEY_NUSC, 128);
                values.put(KEY_INRETE, 241);
                values.put(KEY_INBAT, 242);
                values.put(KEY_IN24, 243);
                values.put(KEY_INFAIL, 244);
                values.put(KEY_INCHIAVE, 245);
                values.put(KEY_IN24PER, 246);
                values.put(KEY_INSENSBAT, 247);
                values.put(KEY_INSENSVITA, 248);
                values.put(KEY_INLOCK, -1);
                values.put(KEY_SCENARI, 16);
                values.put(KEY_NUM_CONTATTI, 16);
                values.put(KEY_APP_MODE, 2);
                values.put(KEY_FOG_MODE, 1);

                db.insert(TABLE_TC, null, values);
            }
            catch(Exception e){
                /*Data already exist*/
            }

            // Differs from the previous row in 32 programs, 240 outputs and 32 scenarios.
            try{
                ContentValues values = new ContentValues();
                values.put(KEY_NOME_IMP, "superlink3_240p");
                values.put(KEY_NPROG, 32);
                values.put(KEY_NING, 240);
                values.put(KEY_NUSC, 240);
                values.put(KEY_INRETE, 241);
                values.put(KEY_INBAT, 242);
                values.put(KEY_IN24, 243);
                values.put(KEY_INFAIL, 244);
                values.put(KEY_INCHIAVE, 245);
                values.put(KEY_IN24PER, 246);
                values.put(KEY_INSENSBAT, 247);
                values.put(KEY_INSENSVITA, 248);
                values.put(KEY_INLOCK, -1);
                values.put(KEY_SCENARI, 32);
                values.put(KEY_NUM_CONTATTI, 16);
                values.put(KEY_APP_MODE, 2);
                values.put(KEY_FOG_MODE, 1);


                db.insert(TABLE_TC, null, values);
            }
            catch(Exception e){
                /*Data already exist*/
            }

            // 4 programs, 80 inputs, 64 outputs and 8 scenarios.
            try{
                ContentValues values = new ContentValues();
                values.put(KEY_NOME_IMP, "link90");
                values.put(KEY_NPROG, 4);
                values.put(KEY_NING, 80);
                values.put(KEY_NUSC, 64);
                values.put(KEY_INRETE, 241);
                values.put(KEY_INBAT, 242);
                values.put(KEY_IN24, 243);
                values.put(KEY_INFAIL, 244);
                values.put(KEY_INCHIAVE, 245);
                values.put(KEY_IN24PER, 246);
                values.put(KEY_INSENSBAT, 247);
                values.put(KEY_INSENSVITA, 248);
                values.put(KEY_INLOCK, -1);
                values.put(KEY_SCENARI, 8);
                values.put(KEY_NUM_CONTATTI, 16);
                values.put(KEY_APP_MODE, 2);
                values.put(KEY_FOG_MODE, 1);

                db.insert(TABLE_TC, null, values);
            }
            catch(Exception e){
                /*Data already exist*/
            }

            // 2 programs, 48 inputs, 8 outputs and 4 scenarios.
            try{
                ContentValues values = new ContentValues();
                values.put(KEY_NOME_IMP, "link50");
                values.put(KEY_NPROG, 2);
                values.put(KEY_NING, 48);
                values.put(KEY_NUSC, 8);
                values.put(KEY_INRETE, 241);
                values.put(KEY_INBAT, 242);
                values.put(KEY_IN24, 243);
                values.put(KEY_INFAIL, 244);
                values.put(KEY_INCHIAVE, 245);
                values.put(KEY_IN24PER, 246);
                values.put(KEY_INSENSBAT, 247);
                values.put(KEY_INSENSVITA, 248);
                values.put(KEY_INLOCK, -1);
                values.put(KEY_SCENARI, 4);
                values.put(KEY_NUM_CONTATTI, 16);
                values.put(KEY_APP_MODE, 2);
                values.put(KEY_FOG_MODE, 1);

                db.insert(TABLE_TC, null, values);
            }
            catch(Exception e){
                /*Data already exist*/
            }




        }

        // Rewrites the technical input numbers of two types; the values are passed as strings, and
        // the INTEGER affinity of those columns stores "5" as the number 5; the last argument sets
        // the lock input to -1.
        if (oldVersion<24){
            try {
                updateTechInp("Link 5",
                        "5",//ingresso rete
                        "6",//ingresso batteria
                        "7",//ingresso 24h
                        "8",//in fail
                        "9",//in chiave
                        "-1",//in 24h
                        "10",//ingresso sens.batteria
                        "11",//ingresso sens.vita
                        "-1",
                        db);
                updateTechInp("LinkFOG",
                        "5",//ingresso rete
                        "6",//ingresso batteria
                        "7",//ingresso 24h
                        "8",//in fail
                        "9",//in chiave
                        "-1",//in 24h
                        "10",//ingresso sens.batteria
                        "11",//ingresso sens.vita
                        "-1",
                        db);
            } catch (Exception e) {
                /*Data already exist*/
            }
        }

        // Seeds a type with 2 programs, 16 inputs, 2 outputs, only ing24 (17) and lock (18) set,
        // -1 contacts, app_mode 0 and fog_mode 0.
        if (oldVersion<25){
            try{
                ContentValues values = new ContentValues();
                values.put(KEY_NOME_IMP, "compact_g");
                values.put(KEY_NPROG, 2);
                values.put(KEY_NING, 16);
                values.put(KEY_NUSC, 2);
                values.put(KEY_INRETE, -1);
                values.put(KEY_INBAT, -1);
                values.put(KEY_IN24, 17);
                values.put(KEY_INFAIL, -1);
                values.put(KEY_INCHIAVE, -1);
                values.put(KEY_IN24PER, -1);
                values.put(KEY_INSENSBAT, -1);
                values.put(KEY_INSENSVITA, -1);
                values.put(KEY_INLOCK, 18);
                values.put(KEY_SCENARI, 0);
                values.put(KEY_NUM_CONTATTI, -1);
                values.put(KEY_APP_MODE, 0);
                values.put(KEY_FOG_MODE, 0);

                db.insert(TABLE_TC, null, values);
            }
            catch(Exception e){
                /*Data already exist*/
            }

            // The nine mask inserts share one try; if one throws, the catch falls back to
            // rewriting the masks of the first two command types, and if that also throws it logs
            // and returns, which skips the version 26 to 28 steps.
            try {
                insert_comando_db("CompactProg", "COD.PNLL", db);
                insert_comando_db("CompactStato", "COD.STATO", db);
                insert_comando_db("CompactCredito", "COD.C", db);
                insert_comando_db("CompactRubricaReq", "COD.RIN.", db);
                insert_comando_db("CompactSetReq", "COD.?.", db);
                insert_comando_db("CompactZonSetReq", "COD.ZNN", db);
                insert_comando_db("CompactPwdSet", "COD.PAS.XXXXXXX,XXXXXXX,", db);
                insert_comando_db("CompactVarSet", "COD.IMP.XXXXXXX", db);
                insert_comando_db("CompactTmpSet", "COD.TMP.AAA,BBB,CCC,DDD,EEE", db);
            } catch (Exception e) {
                try {
                    update_comando_db("CompactProg", "COD.PNLL", db);
                    update_comando_db("CompactStato", "COD.STATO", db);
                } catch (Exception e1) {
                    Log.e("EXCEPTION", "exception on update db");
                    return;
                }
            }

        }

        // Sets 128 outputs on the two types named, matched by type name.
        if (oldVersion<26){
            try{
                update_outputs("superlink3_120",
                        128, db);
                update_outputs("superlink3_240",
                        128, db);
            } catch (Exception e) {
                /*Data already exist*/
            }
        }

        // Adds four app rows, each with a fresh ContentValues; all four share one try, so a
        // failure stops the rows after it.
        if (oldVersion<27){
            try {
                ContentValues values = new ContentValues();
                values.put(KEY_TVCC_APK_NAME, "com.mm.android.smartlifeiot");
                values.put(KEY_TVCC_APP_NAME, "DAHUA IMOU LIFE ");
                values.put(KEY_TVCC_APP_ENABLED, 1);
                values.put(KEY_TVCC_APP_MANUFACTURER, "Zhejiang DAHUA Technology");
                values.put(KEY_TVCC_APP_DESCRIPTION, "DAHUA IMOU LIFE");

                db.insert(TABLE_TVCC_APPS, null, values);

                values = new ContentValues();
                values.put(KEY_TVCC_APK_NAME, "com.mm.android.DMSS");
                values.put(KEY_TVCC_APP_NAME, "DAHUA DMSS");
                values.put(KEY_TVCC_APP_ENABLED, 1);
                values.put(KEY_TVCC_APP_MANUFACTURER, "Zhejiang DAHUA Technology");
                values.put(KEY_TVCC_APP_DESCRIPTION, "DAHUA DMSS");

                db.insert(TABLE_TVCC_APPS, null, values);

                values = new ContentValues();
                values.put(KEY_TVCC_APK_NAME, "com.mcu.hilook");
                values.put(KEY_TVCC_APP_NAME, "HIKVISION HILookVision");
                values.put(KEY_TVCC_APP_ENABLED, 1);
                values.put(KEY_TVCC_APP_MANUFACTURER, "HIKVISION HQ");
                values.put(KEY_TVCC_APP_DESCRIPTION, "HIKVISION HILookVision");

                db.insert(TABLE_TVCC_APPS, null, values);

                values = new ContentValues();
                values.put(KEY_TVCC_APK_NAME, "com.ezviz");
                values.put(KEY_TVCC_APP_NAME, "EZVIZ");
                values.put(KEY_TVCC_APP_ENABLED, 1);
                values.put(KEY_TVCC_APP_MANUFACTURER, "EZVIZ Inc.");
                values.put(KEY_TVCC_APP_DESCRIPTION, "EZVIZ Inc.");

                db.insert(TABLE_TVCC_APPS, null, values);
            } catch (Exception e) {
                /*Data already exist*/
            }
        }

        // Seeds a type with 2 programs, 32 inputs, 2 outputs, technical inputs 5 to 8, chiave
        // input 2, sensor inputs 10 and 11, no scenarios, 8 contacts and both modes 0; the ten
        // command masks that follow share one try.
        if (oldVersion<28){
            try{
                ContentValues values = new ContentValues();
                values.put(KEY_NOME_IMP, "compact2");
                values.put(KEY_NPROG, 2);
                values.put(KEY_NING, 32);
                values.put(KEY_NUSC, 2);
                values.put(KEY_INRETE, 5);
                values.put(KEY_INBAT, 6);
                values.put(KEY_IN24, 7);
                values.put(KEY_INFAIL, 8);
                values.put(KEY_INCHIAVE, 2);
                values.put(KEY_IN24PER, -1);
                values.put(KEY_INSENSBAT, 10);
                values.put(KEY_INSENSVITA, 11);
                values.put(KEY_INLOCK, -1);
                values.put(KEY_SCENARI, 0);
                values.put(KEY_NUM_CONTATTI, 8);
                values.put(KEY_APP_MODE, 0);
                values.put(KEY_FOG_MODE, 0);

                db.insert(TABLE_TC, null, values);
            }
            catch(Exception e){
                /*Data already exist*/
            }

            try {
                insert_comando_db("ModCodChiave", "COD.KNN.XXXXXXX", db);
                insert_comando_db("EliminaVoceRubrica", "COD.NBB.X", db);
                insert_comando_db("RichiediVoceRubrica", "COD.NBB.?", db);
                insert_comando_db("ProgVarieCompact2", "COD.PSET.BBBBBBBBB", db);
                insert_comando_db("ProgTempiCompact2", "COD.TSET.AAA,BBB", db);
                insert_comando_db("ProgGestoreCompact2", "COD.W.GGGGGGGGGGGGG", db);
                insert_comando_db("TestiRitardoCompact2", "COD.TAN.RXXX.TTTTTTTTTTTTTTT", db);
                insert_comando_db("TestiRitardoCompact2ZB", "COD.TBN.RXXX.TTTTTTTTTTTTTTT", db);
                insert_comando_db("TestiRitardoCompact2ZF", "COD.TNN.RXXX.TTTTTTTTTTTTTTT", db);
                insert_comando_db("GarageCompact2", "COD.GAR", db);
            } catch (Exception e) {
                /*Data already exist*/
            }
        }
    }


    /**
     * Adds a profile row; email is stored lowercased, pwd is stored as passed, and the sms notice,
     * contacts notice and autostart flags all start at 0.
     */
    public void insert_profile(String user, String email,
                               String pwd, int impronta,
                               String impostazioni, int remember,
                               String fcm_token, int autostart){


        SQLiteDatabase db = getWritableDatabase(PASS);

        ContentValues values = new ContentValues();
        values.put(KEY_NOME_UTENTE, user);
        // toLowerCase on a null email throws a NullPointerException before any row is written.
        values.put(KEY_EMAIL, email.toLowerCase());
        values.put(KEY_PASS, pwd);
        values.put(KEY_FINGER, impronta);
        values.put(KEY_GESTIONE, impostazioni);
        values.put(KEY_AVVISO_SMS, 0);
        values.put(KEY_REMEMBER, remember);
        values.put(KEY_AVVISO_RUBRICA,0);
        values.put(KEY_FCM_TOKEN, fcm_token);
        values.put(KEY_AUTOSTART_FLAG, 0);

        db.insert(TABLE_PROFILE, null, values);
    }

    /**
     * Inserts one type row with all seventeen fields; nometc is the primary key, so an existing
     * type name is refused rather than replaced.
     */
    public void insert_tc(String nometc, int prog, int ing, int usc, int inrete, int inbat, int in24, int infail, int inchiave, int in24per, int insensbat, int insensvita, int inlock, int scenari, int numcont, int apmod, int fgmod){


        SQLiteDatabase db = getWritableDatabase(PASS);
        ContentValues values = new ContentValues();
        values.put(KEY_NOME_IMP, nometc);
        values.put(KEY_NPROG, prog);
        values.put(KEY_NING, ing);
        values.put(KEY_NUSC, usc);
        values.put(KEY_INRETE, inrete);
        values.put(KEY_INBAT, inbat);
        values.put(KEY_IN24, in24);
        values.put(KEY_INFAIL, infail);
        values.put(KEY_INCHIAVE, inchiave);
        values.put(KEY_IN24PER, in24per);
        values.put(KEY_INSENSBAT, insensbat);
        values.put(KEY_INSENSVITA, insensvita);
        values.put(KEY_INLOCK, inlock);
        values.put(KEY_SCENARI, scenari);
        values.put(KEY_NUM_CONTATTI, numcont);
        values.put(KEY_APP_MODE, apmod);
        values.put(KEY_FOG_MODE, fgmod);

        db.insert(TABLE_TC, null, values);
    }

    /**
     * Appends one event; callers pass the system phone number as info, since getEvents, updateNr
     * and deleteSys all match events on that column.
     */
    public void insert_evento(String tipo, String data, String causa, String info, String details){


        SQLiteDatabase db = getWritableDatabase(PASS);
        ContentValues values = new ContentValues();
        values.put(KEY_TIPO_EVENTO, tipo);
        values.put(KEY_DATAORA_EVENTO, data);
        values.put(KEY_CAUSA_EVENTO, causa);
        values.put(KEY_INFO_EVENTO, info);
        values.put(KEY_DETAILS, details);

        db.insert(TABLE_STORICO, null, values);

    }

    /**
     * Adds a mask row through a freshly opened database; a tipo that already exists is refused by
     * the primary key.
     */
    public void insert_comando(String tipo, String maschera){
        SQLiteDatabase db = getWritableDatabase(PASS);
        ContentValues values = new ContentValues();
        values.put(KEY_TIPO_COMANDO, tipo);
        values.put(KEY_MASCHERA, maschera);
        db.insert(TABLE_COMANDO, null, values);
    }
    /**
     * Same insert on a handle the caller already holds, which lets onUpgrade use it without
     * reopening the database.
     */
    public void insert_comando_db(String tipo, String maschera, SQLiteDatabase db){

        ContentValues values = new ContentValues();
        values.put(KEY_TIPO_COMANDO, tipo);
        values.put(KEY_MASCHERA, maschera);
        db.insert(TABLE_COMANDO, null, values);
    }
    /**
     * Replaces the mask of an existing command type and leaves other types untouched; an unknown
     * tipo updates no rows.
     */
    public void update_comando_db(String tipo, String maschera, SQLiteDatabase db){

        ContentValues values = new ContentValues();
        values.put(KEY_MASCHERA, maschera);
        db.update(TABLE_COMANDO, values, KEY_TIPO_COMANDO + "= '" + sqlEscape(tipo) + "'", null);
    }
    /**
     * Sets n_usc on the type row with that name; the handle comes from the caller so onUpgrade can
     * use it.
     */
    public void update_outputs(String tipo, int outputs, SQLiteDatabase db){

        ContentValues values = new ContentValues();
        values.put(KEY_NUSC, outputs);
        db.update(TABLE_TC, values, KEY_NOME_IMP + "= '" + sqlEscape(tipo) + "'", null);
    }

    /**
     * Adds one system row; nome_imp_utente is the primary key, so a second system with the same
     * display name is refused.
     */
    public void insert_impianto(String user,
                                String nr,
                                String code,
                                String crea_profilo,
                                String testi,
                                int selected,
                                String last,
                                String last_timestmp,
                                String toogle,
                                String crypt,
                                String iv,
                                int notifiche,
                                int sonore,
                                String base,
                                String allarme,
                                String abilita,
                                String codice_cloud,
                                String user_cloud,
                                String pwd_cloud,
                                String iv_cloud,
                                String crypt_cloud,
                                int selezionata,
                                int first_app_mode,
                                String cloud_permissions){

        SQLiteDatabase db = getWritableDatabase(PASS);
        ContentValues values = new ContentValues();


        // user is the display name of the system, which later name-based lookups such as
        // getSysNrFromName match.
        values.put(KEY_NOME_IMP_UTENTE, user); //user = nome intestazione
        values.put(KEY_TEL, nr);
        values.put(KEY_CHIAVE, code);
        values.put(KEY_IMPIANTO, crea_profilo);
        values.put(KEY_TESTI, testi);
        // selected fills selezionata, the flag the selected-system getters test for 1; Selected is
        // the method that keeps only one row at 1.
        values.put(KEY_SELECT, selected);
        values.put(KEY_LAST_STATUS, last);
        values.put(KEY_LAST_TIMESTMP, last_timestmp);
        values.put(KEY_TOOGLE, toogle);
        values.put(KEY_CRYPT, crypt);
        values.put(KEY_IV, iv);
        values.put(KEY_NOTIFICHE, notifiche);
        // The int sonore goes into a TEXT column and is stored as its text form; getFlagSound
        // reads it back with getInt.
        values.put(KEY_NOTIFICHE_SONORE, sonore);
        values.put(KEY_SUONO_NOT_BASE, base);
        values.put(KEY_SUONO_NOT_ALLARME, allarme);
        values.put(KEY_NOTIFICHE_ABILITATE, abilita);
        values.put(KEY_CLOUD_CODE_CP, codice_cloud);
        values.put(KEY_USER_CLOUD, user_cloud);
        values.put(KEY_PWD_CLOUD, pwd_cloud);
        values.put(KEY_IV_CLOUD, iv_cloud);
        values.put(KEY_CRYPT_CLOUD, crypt_cloud);
        // selezionata fills the enabled app mode column, not the selezionata column, which is set
        // from selected above.
        values.put(KEY_ENABLED_APP_MODE, selezionata);
        values.put(KEY_FIRST_APP_MODE, first_app_mode);
        values.put(KEY_CLOUD_PERMISSIONS, cloud_permissions);


        db.insert(TABLE_IMPIANTO, null, values);
    }

    /**
     * Inserts two enabled camera-app rows, the same pair the version 11 step adds first;
     * package_name carries no unique constraint, so calling it again adds duplicate rows.
     */
    public void insert_tvcc_provision(){
        SQLiteDatabase db = getWritableDatabase(PASS);
        ContentValues values = new ContentValues();
        values.put(KEY_TVCC_APK_NAME, "com.provisiontwo.isr");
        values.put(KEY_TVCC_APP_NAME,"PROVISION CAM 2");
        values.put(KEY_TVCC_APP_ENABLED,1);
        values.put(KEY_TVCC_APP_MANUFACTURER,"PROVISION-ISR");
        values.put(KEY_TVCC_APP_DESCRIPTION,"PROVISION NVR DVR IP CAM APP");

        db.insert(TABLE_TVCC_APPS, null, values);
        // A fresh ContentValues per row keeps one row's values from leaking into the next.
        values = new ContentValues();

        values.put(KEY_TVCC_APK_NAME, "pnv.pnv2.client");
        values.put(KEY_TVCC_APP_NAME,"PROVISION PNV2");
        values.put(KEY_TVCC_APP_ENABLED,1);
        values.put(KEY_TVCC_APP_MANUFACTURER,"PROVISION-ISR");
        values.put(KEY_TVCC_APP_DESCRIPTION,"PROVISION SMART IP PTZ CAM APP");

        db.insert(TABLE_TVCC_APPS, null, values);
    }
    /**
     * Inserts one enabled camera-app row, the same one the version 12 step adds.
     */
    public void insert_tvcc_videostar(){
        SQLiteDatabase db = getWritableDatabase(PASS);
        ContentValues values = new ContentValues();
        values.put(KEY_TVCC_APK_NAME, "com.videostar.eye");
        values.put(KEY_TVCC_APP_NAME,"VIDEOSTAR MOBILE");
        values.put(KEY_TVCC_APP_ENABLED,1);
        values.put(KEY_TVCC_APP_MANUFACTURER,"TOP SICUREZZA");
        values.put(KEY_TVCC_APP_DESCRIPTION,"VIDEOSTAR NVR DVR IP CAM APP");

        db.insert(TABLE_TVCC_APPS, null, values);
    }
    /**
     * Inserts one enabled camera-app row, matching the sixth row of the version 11 step.
     */
    public void insert_tvcc_hikvision(){
        SQLiteDatabase db = getWritableDatabase(PASS);
        ContentValues values = new ContentValues();
        values.put(KEY_TVCC_APK_NAME, "com.hikvision.hikconnect");
        values.put(KEY_TVCC_APP_NAME,"HIKVISION HIK-CONNECT");
        values.put(KEY_TVCC_APP_ENABLED,1);
        values.put(KEY_TVCC_APP_MANUFACTURER,"HIKVISION HQ");
        values.put(KEY_TVCC_APP_DESCRIPTION,"HIKVISION NVR XVR IP CAM PLUS APP");

        db.insert(TABLE_TVCC_APPS, null, values);
    }
    /**
     * Inserts one enabled camera-app row with the text that the version 12 step writes to the same
     * package.
     */
    public void insert_tvcc_hyundai(){
        SQLiteDatabase db = getWritableDatabase(PASS);
        ContentValues values = new ContentValues();
        values.put(KEY_TVCC_APK_NAME, "com.hyu.hyuconnect");
        values.put(KEY_TVCC_APP_NAME,"HYUNDAI HYU-CONNECT");
        values.put(KEY_TVCC_APP_ENABLED,1);
        values.put(KEY_TVCC_APP_MANUFACTURER,"HYUNDAI SECURITY AirSpace CCTV");
        values.put(KEY_TVCC_APP_DESCRIPTION,"HYUNDAI NVR XVR IP CAM PLUS APP");

        db.insert(TABLE_TVCC_APPS, null, values);
    }
    /**
     * Inserts three enabled camera-app rows, matching the third to fifth rows of the version 11
     * step.
     */
    public void insert_tvcc_dahua(){
        SQLiteDatabase db = getWritableDatabase(PASS);
        ContentValues values = new ContentValues();
        values.put(KEY_TVCC_APK_NAME, "com.mm.android.direct.gdmssphoneLite");
        values.put(KEY_TVCC_APP_NAME,"DAHUA gDMSS LITE");
        values.put(KEY_TVCC_APP_ENABLED,1);
        values.put(KEY_TVCC_APP_MANUFACTURER,"Zhejiang DAHUA Technology");
        values.put(KEY_TVCC_APP_DESCRIPTION,"DAHUA NVR XVR IP CAM LITE APP");

        db.insert(TABLE_TVCC_APPS, null, values);

        values = new ContentValues();

        values.put(KEY_TVCC_APK_NAME, "com.mm.android.direct.gdmssphone");
        values.put(KEY_TVCC_APP_NAME,"DAHUA gDMSS PLUS");
        values.put(KEY_TVCC_APP_ENABLED,1);
        values.put(KEY_TVCC_APP_MANUFACTURER,"Zhejiang DAHUA Technology");
        values.put(KEY_TVCC_APP_DESCRIPTION,"DAHUA NVR XVR IP CAM PLUS APP");

        db.insert(TABLE_TVCC_APPS, null, values);

        values = new ContentValues();

        values.put(KEY_TVCC_APK_NAME, "com.mm.android.easy4ip");
        values.put(KEY_TVCC_APP_NAME,"DAHUA IMOU APP EX EASY4IP");
        values.put(KEY_TVCC_APP_ENABLED,1);
        values.put(KEY_TVCC_APP_MANUFACTURER,"Zhejiang DAHUA Technology");
        values.put(KEY_TVCC_APP_DESCRIPTION,"DAHUA SMART CAM APP");

        db.insert(TABLE_TVCC_APPS, null, values);
    }
    /**
     * Inserts the four enabled camera-app rows that the version 27 step adds, one fresh
     * ContentValues each.
     */
    public void insert_tvcc_various_new(){

        SQLiteDatabase db = getWritableDatabase(PASS);
        ContentValues values = new ContentValues();
        values.put(KEY_TVCC_APK_NAME, "com.mm.android.smartlifeiot");
        values.put(KEY_TVCC_APP_NAME,"DAHUA IMOU LIFE ");
        values.put(KEY_TVCC_APP_ENABLED,1);
        values.put(KEY_TVCC_APP_MANUFACTURER,"Zhejiang DAHUA Technology");
        values.put(KEY_TVCC_APP_DESCRIPTION,"DAHUA IMOU LIFE");

        db.insert(TABLE_TVCC_APPS, null, values);

         values = new ContentValues();
        values.put(KEY_TVCC_APK_NAME, "com.mm.android.DMSS");
        values.put(KEY_TVCC_APP_NAME,"DAHUA DMSS");
        values.put(KEY_TVCC_APP_ENABLED,1);
        values.put(KEY_TVCC_APP_MANUFACTURER,"Zhejiang DAHUA Technology");
        values.put(KEY_TVCC_APP_DESCRIPTION,"DAHUA DMSS");

        db.insert(TABLE_TVCC_APPS, null, values);

         values = new ContentValues();
        values.put(KEY_TVCC_APK_NAME, "com.mcu.hilook");
        values.put(KEY_TVCC_APP_NAME,"HIKVISION HILookVision");
        values.put(KEY_TVCC_APP_ENABLED,1);
        values.put(KEY_TVCC_APP_MANUFACTURER,"HIKVISION HQ");
        values.put(KEY_TVCC_APP_DESCRIPTION,"HIKVISION HILookVision");

        db.insert(TABLE_TVCC_APPS, null, values);

         values = new ContentValues();
        values.put(KEY_TVCC_APK_NAME, "com.ezviz");
        values.put(KEY_TVCC_APP_NAME,"EZVIZ");
        values.put(KEY_TVCC_APP_ENABLED,1);
        values.put(KEY_TVCC_APP_MANUFACTURER,"EZVIZ Inc.");
        values.put(KEY_TVCC_APP_DESCRIPTION,"EZVIZ Inc.");

        db.insert(TABLE_TVCC_APPS, null, values);
    }

    /**
     * Appends a received notification; the id comes from AUTOINCREMENT, and getNotificheRicevute
     * later lists the rows in reverse.
     */
    public void insert_notifica(
            String timestamp,
            String codice_cloud,
            String num,
            String type,
            String subtype,
            String title,
            String body,
            String alarmid,
            String preview){

        SQLiteDatabase db = getWritableDatabase(PASS);
        ContentValues values = new ContentValues();
        values.put(KEY_TIMESTAMP, timestamp);
        values.put(KEY_CLOUD_CODE_CP, codice_cloud);
        values.put(KEY_TYPE, type);
        values.put(KEY_SUBTYPE, subtype);
        values.put(KEY_TITLE, title);
        values.put(KEY_BODY, body);
        values.put(KEY_ALARMID, alarmid);
        values.put(KEY_PREVIEW, preview);

        db.insert(TABLE_NOTIFICHE, null, values);
    }

    /**
     * Deletes one notification by id; the quoted number is compared with an INTEGER column, whose
     * affinity turns '5' into 5, so the match works.
     */
    public void remove_notifica(int id_notifica){
        SQLiteDatabase db = getWritableDatabase(PASS);

        db.delete(TABLE_NOTIFICHE, KEY_ID_NOTIFICA + " = '" + id_notifica + "'", null);
    }


    /**
     * Stores the salt bytes as text decoded with the platform default charset; for the ASCII salt
     * from getSaltString this gives back the same characters.
     */
    public void insert_extra(byte[] sha){

        SQLiteDatabase db = getWritableDatabase(PASS);

        ContentValues values = new ContentValues();

        values.put(KEY_SHA, new String(sha));
        db.insert(TABLE_EXTRA, null, values);

    }

    public void insert_crypt(byte[] iv){

        SQLiteDatabase db = getWritableDatabase(PASS);

        ContentValues values = new ContentValues();

        // Arrays.toString writes the bytes as text, so bytes 1, 2 and 3 become "[1, 2, 3]".
        values.put(KEY_CRYPT, Arrays.toString(iv));
        db.insert(TABLE_EXTRA, null, values);

    }



    /**
     * True when the profile table holds at least one row; count(*) always returns one row, so
     * moveToFirst succeeds even on an empty table and gives 0.
     */
    public boolean checkDataBase() {

        SQLiteDatabase checkdb = getWritableDatabase(PASS);
        Cursor cursor = checkdb.rawQuery("SELECT count(*) FROM " + TABLE_PROFILE, null);
        cursor.moveToFirst();
        int i = cursor.getInt(0);
        cursor.close();

        return i > 0;
    }

    /**
     * Returns user name, email and password of the profile whose email equals the argument, or
     * three nulls when none does; SQLite's default text comparison is case-sensitive, while
     * insert_profile and updateMail store emails lowercased.
     */
    String[] getUser(String email) {
        SQLiteDatabase user_db = getWritableDatabase(PASS);
        String[] already_user = new String[3];

        Cursor cursor = user_db.rawQuery(String.format("SELECT %s,%s,%s FROM %s WHERE %s = '%s'", KEY_NOME_UTENTE, KEY_EMAIL, KEY_PASS, TABLE_PROFILE, KEY_EMAIL, sqlEscape(email)), null);

        if(cursor.moveToFirst()){
            already_user[0] = cursor.getString(0);
            already_user[1] = cursor.getString(1);
            already_user[2] = cursor.getString(2);
        }
        cursor.close();
        return already_user;
    }

    /**
     * Lists the cloud codes of every system that has one, in the order the query returns them.
     */
    public ArrayList<String> getCloudCodesAssigned(){
        SQLiteDatabase cloudcodes = this.getWritableDatabase(PASS);
        ArrayList<String> ls = null;
        // Both tests are needed: NULL != '' yields NULL rather than true, so IS NOT NULL states
        // the exclusion of unset codes outright, and the first test drops empty strings.
        Cursor cursor = cloudcodes.rawQuery(String.format("SELECT %s FROM %s WHERE %s != '' AND %s IS NOT NULL", KEY_CLOUD_CODE_CP, TABLE_IMPIANTO,KEY_CLOUD_CODE_CP, KEY_CLOUD_CODE_CP), null);
        cursor.moveToFirst();
        ls = new ArrayList<>();
        // moveToFirst on an empty result leaves the cursor after the last row, so the loop body
        // never runs and an empty list is returned.
        while (!cursor.isAfterLast()){
                ls.add(cursor.getString(cursor.getColumnIndex(KEY_CLOUD_CODE_CP)));
                cursor.moveToNext();
        }
         cursor.close();
        return ls;
    }


    /**
     * Returns {tipo, mask} for a command type, or two nulls when the type is unknown; after
     * version 23, for example, "Reset" gives {"Reset", "COD.RESTART SISTEMA"}.
     */
    public String[] getComando(String tipo){
        String[] comando = new String[2];
        SQLiteDatabase comandi = getWritableDatabase(PASS);

        Cursor cursor = comandi.rawQuery(String.format("SELECT %s,%s FROM %s WHERE %s = '%s'", KEY_TIPO_COMANDO, KEY_MASCHERA, TABLE_COMANDO,KEY_TIPO_COMANDO, sqlEscape(tipo)), null);

        if(cursor.moveToFirst()){

            comando[0] = cursor.getString(0);
            comando[1] = cursor.getString(1);
        }
        cursor.close();
        return comando;
    }

    /**
     * Collects the custom commands tied to one system phone number, in the order the query returns
     * them, as name and command pairs.
     */
    public List<Pers> getCustomComando(String nr){
        List<Pers> listPers = new ArrayList();
        SQLiteDatabase comandi = getWritableDatabase(PASS);

        Cursor cursor = comandi.rawQuery(String.format("SELECT %s, %s FROM %s WHERE %s = '%s'", KEY_NOME_PERS, KEY_COMANDO_PERS, TABLE_CUSTOM_COMANDI,KEY_TEL, sqlEscape(nr)), null);

        if(cursor != null){
            if(cursor.moveToFirst()) {
                do {
                    Pers p = new Pers(cursor.getString(0), cursor.getString(1));
                    listPers.add(p);
                } while(cursor.moveToNext());
            }
        }
        cursor.close();
        return listPers;
    }

    /**
     * Looks commands up by name across all systems, so the same name stored under two systems
     * yields two entries.
     */
    public List<Pers> getCustomComandoFromName(String nome){
        List<Pers> listPers = new ArrayList();
        SQLiteDatabase comandi = getWritableDatabase(PASS);

        Cursor cursor = comandi.rawQuery(String.format("SELECT %s, %s FROM %s WHERE %s = '%s'", KEY_NOME_PERS, KEY_COMANDO_PERS, TABLE_CUSTOM_COMANDI,KEY_NOME_PERS, sqlEscape(nome)), null);

        if(cursor != null){
            if(cursor.moveToFirst()) {
                do {
                    Pers p = new Pers(cursor.getString(0), cursor.getString(1));
                    listPers.add(p);
                } while(cursor.moveToNext());
            }
        }
        cursor.close();
        return listPers;
    }

    /**
     * True when a profile row has the lowercased email and the stored password equals the salted
     * SHA-512 hex digest of pwd; the query uses ? arguments, so neither value needs escaping.
     */
    public boolean checkUser(String email, String pwd) {
        String[] columns = {KEY_USERID};
        SQLiteDatabase db = getWritableDatabase(PASS);
        String selection = KEY_EMAIL + " = ?" + " AND " + KEY_PASS + " = ?";
        // getSHA runs first and supplies the salt bytes that SHA feeds into the digest ahead of
        // the password.
        String[] selectionArgs = {email.toLowerCase(), SHA(pwd,getSHA())};
        Cursor cursor = db.query(TABLE_PROFILE,
                columns,
                selection,
                selectionArgs,
                null,
                null,
                null);
        int cursorCount = cursor.getCount();
        cursor.close();
        // Closing the database here means the next getWritableDatabase call opens it again.
        db.close();

        return cursorCount > 0;
    }

    /**
     * Stores the toggle text for the system with that phone number; the number is trimmed, so
     * trailing spaces from the caller do not stop the match.
     */
    public void Toogle(String toogle, String tel){
        SQLiteDatabase toogle_system=this.getWritableDatabase(PASS);
        ContentValues values=new ContentValues();
        values.put(KEY_TOOGLE,toogle);
        toogle_system.update(TABLE_IMPIANTO, values, KEY_TEL + "= '" + sqlEscape(tel.trim()) +"'" , null);
    }

    /**
     * Stores the latest status text for the system with that trimmed phone number, read back by
     * getStat.
     */
    public void LastStatus(String last_stat, String tel){
        SQLiteDatabase system_status=this.getWritableDatabase(PASS);
        ContentValues values=new ContentValues();
        values.put(KEY_LAST_STATUS,last_stat);
        system_status.update(TABLE_IMPIANTO, values, KEY_TEL + "= '" + sqlEscape(tel.trim()) +"'" , null);
    }

    /**
     * Moves the selected system to a new phone number: it first renames matching keys in six
     * preference files, then rewrites the number in impianti and in every table that stores it.
     */
    public void updateNr(String nr, String nome_imp, Context context){
        SQLiteDatabase update_impianto=this.getWritableDatabase(PASS);
        ContentValues values=new ContentValues();
        ContentValues substitution=new ContentValues();
        ContentValues subStorico=new ContentValues();
        // Captured before any update, since getNr reads the tel of the selected row and the update
        // below changes that row's number when nome_imp names the selected system.
        String oldnr = getNr();

        SharedPreferences prefs = context.getSharedPreferences("visibleProg",
                Context.MODE_PRIVATE);
        // Obtaining the shared SharedPreferences.
        SharedPreferences.Editor editor = prefs.edit();
        // Each String or Boolean entry is removed and written back under a key with the old number
        // replaced; with old "12345" and new "678", the key "a12345" becomes "a678"; other value
        // types are left as they are.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getValue() instanceof String) {
                editor.remove(entry.getKey());
                // getNr is read again on each pass and still returns the old number, because the
                // database is only updated after all six loops.
                editor.putString(entry.getKey().replace(getNr().trim(), nr), entry.getValue().toString());
                editor.apply();
            } else if (entry.getValue() instanceof Boolean) {
                editor.remove(entry.getKey());
                editor.putBoolean(entry.getKey().replace(getNr().trim(), nr), (Boolean) entry.getValue());
                editor.apply();
            }
        }

        prefs = context.getSharedPreferences("visibleIng",
                Context.MODE_PRIVATE);
        // Obtaining the shared SharedPreferences.
        editor = prefs.edit();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getValue() instanceof String) {
                editor.remove(entry.getKey());
                editor.putString(entry.getKey().replace(getNr().trim(), nr), entry.getValue().toString());
                editor.apply();
            } else if (entry.getValue() instanceof Boolean) {
                editor.remove(entry.getKey());
                editor.putBoolean(entry.getKey().replace(getNr().trim(), nr), (Boolean) entry.getValue());
                editor.apply();
            }
        }

        prefs = context.getSharedPreferences("visibleDom",
                Context.MODE_PRIVATE);
        // Obtaining the shared SharedPreferences.
         editor = prefs.edit();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getValue() instanceof String) {
                editor.remove(entry.getKey());
                editor.putString(entry.getKey().replace(getNr().trim(), nr), entry.getValue().toString());
                editor.apply();
            } else if (entry.getValue() instanceof Boolean) {
                editor.remove(entry.getKey());
                editor.putBoolean(entry.getKey().replace(getNr().trim(), nr), (Boolean) entry.getValue());
                editor.apply();
            }
        }

        prefs = context.getSharedPreferences("toogleDom",
                Context.MODE_PRIVATE);
        // Obtaining the shared SharedPreferences.
        editor = prefs.edit();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getValue() instanceof String) {
                editor.remove(entry.getKey());
                editor.putString(entry.getKey().replace(getNr().trim(), nr), entry.getValue().toString());
                editor.apply();
            } else if (entry.getValue() instanceof Boolean) {
                editor.remove(entry.getKey());
                editor.putBoolean(entry.getKey().replace(getNr().trim(), nr), (Boolean) entry.getValue());
                editor.apply();
            }
        }

        prefs = context.getSharedPreferences("toogleIng",
                Context.MODE_PRIVATE);
        // Obtaining the shared SharedPreferences.
        editor = prefs.edit();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getValue() instanceof String) {
                editor.remove(entry.getKey());
                editor.putString(entry.getKey().replace(getNr().trim(), nr), entry.getValue().toString());
                editor.apply();
            } else if (entry.getValue() instanceof Boolean) {
                editor.remove(entry.getKey());
                editor.putBoolean(entry.getKey().replace(getNr().trim(), nr), (Boolean) entry.getValue());
                editor.apply();
            }
        }

        prefs = context.getSharedPreferences("toogleProg",
                Context.MODE_PRIVATE);
        // Obtaining the shared SharedPreferences.
        editor = prefs.edit();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getValue() instanceof String) {
                editor.remove(entry.getKey());
                editor.putString(entry.getKey().replace(getNr().trim(), nr), entry.getValue().toString());
                editor.apply();
            } else if (entry.getValue() instanceof Boolean) {
                editor.remove(entry.getKey());
                editor.putBoolean(entry.getKey().replace(getNr().trim(), nr), (Boolean) entry.getValue());
                editor.apply();
            }
        }


        // The "+" is stripped only here, after the loops, so preference keys receive nr as passed
        // while the tables receive it without "+"; "+39123" becomes "39123".
        nr = nr.replace("+", "");
        values.put(KEY_TEL,nr);
        substitution.put(KEY_TELEFONO,nr);
        subStorico.put(KEY_INFO_EVENTO,nr);
        // The system row is found by display name, while the history, command and contact rows are
        // found by the old number captured before.
        update_impianto.update(TABLE_IMPIANTO, values, KEY_NOME_IMP_UTENTE + "= '" + sqlEscape(nome_imp) +"'" , null);
        update_impianto.update(TABLE_STORICO, subStorico, KEY_INFO_EVENTO + "= '" + sqlEscape(oldnr.trim()) +"'" , null);
        update_impianto.update(TABLE_STORICO_CENTRALE, substitution, KEY_TELEFONO + "= '" + sqlEscape(oldnr.trim()) +"'" , null);
        update_impianto.update(TABLE_CUSTOM_COMANDI, values, KEY_TEL + "= '" + sqlEscape(oldnr.trim()) +"'" , null);
        update_impianto.update(TABLE_RUBRICA, substitution, KEY_TELEFONO + "= '" + sqlEscape(oldnr.trim()) +"'" , null);
    }

    /**
     * Sets the type name of a system by display name; later joins on impianto = nome_imp take
     * their limits from that type.
     */
    public void updateTC(String tc, String nome_imp){
        SQLiteDatabase tc_impianto=this.getWritableDatabase(PASS);
        ContentValues values=new ContentValues();
        values.put(KEY_IMPIANTO,tc);
        tc_impianto.update(TABLE_IMPIANTO, values, KEY_NOME_IMP_UTENTE + "= '" + sqlEscape(nome_imp) +"'" , null);
    }

    /**
     * Writes the token into every profile row; errors are printed and not rethrown, so the caller
     * sees no failure.
     */
    public void updateFCMToken(String fcm_token){
        SQLiteDatabase update_token = this.getWritableDatabase(PASS);
        ContentValues values = new ContentValues();
        values.put(KEY_FCM_TOKEN, fcm_token);
        try {
            update_token.update(TABLE_PROFILE, values, null, null);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Records which camera-app package a system uses; unlike most tel lookups the number is not
     * trimmed here.
     */
    public void updateCurrentTVCCSelection(String nr,String packagename){
        SQLiteDatabase tvcc_selection = this.getWritableDatabase(PASS);
        ContentValues values = new ContentValues();
        values.put(KEY_TVCC_APK_NAME, packagename);
        tvcc_selection.update(TABLE_IMPIANTO,values,KEY_TEL+ " = '"+sqlEscape(nr)+"'",null);
    }

    /**
     * Stores the customization text of a system by display name; getCustomization reads it back.
     */
    public void updateCustomization(String nome_imp, String testi){
        SQLiteDatabase testi_impianto=this.getWritableDatabase(PASS);
        ContentValues values=new ContentValues();
        values.put(KEY_TESTI,testi);
        testi_impianto.update(TABLE_IMPIANTO, values, KEY_NOME_IMP_UTENTE + "= '" + sqlEscape(nome_imp) +"'" , null);
    }

    /**
     * Links a system, found by phone number, to a cloud code; getImpiantobyCloud resolves the link
     * the other way.
     */
    public void updateCloudCode(String code, String nr){
        SQLiteDatabase code_impianto=this.getWritableDatabase(PASS);
        ContentValues values=new ContentValues();
        values.put(KEY_CLOUD_CODE_CP,code);
        code_impianto.update(TABLE_IMPIANTO, values, KEY_TEL + "= '" + sqlEscape(nr) +"'" , null);
    }

    /**
     * Stores the enabled-notifications text for a system found by phone number.
     */
    public void updateNotificheAbilitate(String abilitate, String nr){
        SQLiteDatabase abilitate_impianto=this.getWritableDatabase(PASS);
        ContentValues values=new ContentValues();
        values.put(KEY_NOTIFICHE_ABILITATE,abilitate);
        abilitate_impianto.update(TABLE_IMPIANTO, values, KEY_TEL + "= '" + sqlEscape(nr) +"'" , null);
    }

    /**
     * Stores the notifications on/off flag for a system found by phone number, read back by
     * getFlagNots.
     */
    public void updateFlagNotifiche(Integer notifiche, String nr){
        SQLiteDatabase notifiche_impianto=this.getWritableDatabase(PASS);
        ContentValues values=new ContentValues();
        values.put(KEY_NOTIFICHE,notifiche);
        notifiche_impianto.update(TABLE_IMPIANTO, values, KEY_TEL + "= '" + sqlEscape(nr) +"'" , null);
    }

    /**
     * Stores the sound flag in a TEXT column; getFlagSound reads it with getInt, which reads text
     * such as "1" as a number.
     */
    public void updateFlagSuono(Integer suono, String nr){
        SQLiteDatabase suono_impianto=this.getWritableDatabase(PASS);
        ContentValues values=new ContentValues();
        values.put(KEY_NOTIFICHE_SONORE,suono);
        suono_impianto.update(TABLE_IMPIANTO, values, KEY_TEL + "= '" + sqlEscape(nr) +"'" , null);
    }

    /**
     * Sets app_mode for one type by name through its own database handle.
     */
    public void updateModApp(Integer app_mode, String nometc){
        SQLiteDatabase db=this.getWritableDatabase(PASS);
        ContentValues values=new ContentValues();
        values.put(KEY_APP_MODE,app_mode);
        db.update(TABLE_TC, values, KEY_NOME_IMP + "= '" + sqlEscape(nometc) +"'" , null);
    }

    /**
     * Same update on a caller's handle, so onUpgrade can call it without reopening the database.
     */
    public void updateModAppDb(Integer app_mode, String nometc, SQLiteDatabase db){
        ContentValues values=new ContentValues();
        values.put(KEY_APP_MODE,app_mode);
        db.update(TABLE_TC, values, KEY_NOME_IMP + "= '" + sqlEscape(nometc) +"'" , null);
    }

    /**
     * Sets fog_mode for one type by name through its own database handle.
     */
    public void updateModFog(Integer fog_mode, String nometc){
        SQLiteDatabase db=this.getWritableDatabase(PASS);
        ContentValues values=new ContentValues();
        values.put(KEY_FOG_MODE,fog_mode);
        db.update(TABLE_TC, values, KEY_NOME_IMP + "= '" + sqlEscape(nometc) +"'" , null);
    }

    /**
     * Handle-taking twin used by the version 21 step.
     */
    public void updateModFogDb(Integer fog_mode, String nometc, SQLiteDatabase db){
        ContentValues values=new ContentValues();
        values.put(KEY_FOG_MODE,fog_mode);
        db.update(TABLE_TC, values, KEY_NOME_IMP + "= '" + sqlEscape(nometc) +"'" , null);
    }

    /**
     * Rewrites nine technical input fields of one type by name; values arrive as strings and the
     * INTEGER affinity of those columns stores numeric text as numbers.
     */
    public void updateTechInp(
            String nometc, String rete, String batteria,
            String ing24h, String fail, String chiave,
            String ing24hper, String ingsensbatteria,
            String ingsensvita, String ingblocco, SQLiteDatabase db){
        ContentValues values=new ContentValues();
        values.put(KEY_INRETE, rete);
        values.put(KEY_INBAT, batteria);
        values.put(KEY_IN24, ing24h);
        values.put(KEY_INFAIL, fail);
        values.put(KEY_INCHIAVE, chiave);
        values.put(KEY_IN24PER, ing24hper);
        values.put(KEY_INSENSBAT, ingsensbatteria);
        values.put(KEY_INSENSVITA, ingsensvita);
        values.put(KEY_INLOCK, ingblocco);
        db.update(TABLE_TC, values, KEY_NOME_IMP + "= '" + sqlEscape(nometc) +"'" , null);
    }

    /**
     * Sets first app mode 0 on every system row.
     */
    public void updateAllImpFirstStartSMS(){
        SQLiteDatabase db=this.getWritableDatabase(PASS);
        ContentValues values=new ContentValues();
        values.put(KEY_FIRST_APP_MODE,0);
        db.update(TABLE_IMPIANTO, values, null , null);
    }

    /**
     * Same reset on a caller's handle, used by the version 21 step.
     */
    public void updateAllImpFirstStartSMSDb(SQLiteDatabase db){
        ContentValues values=new ContentValues();
        values.put(KEY_FIRST_APP_MODE,0);
        db.update(TABLE_IMPIANTO, values, null , null);
    }

    /**
     * Sets enabled app mode 0 on every system row using the handle passed in.
     */
    public void updateAllImpEnabledModeSMSDb( SQLiteDatabase db){
        ContentValues values=new ContentValues();
        values.put(KEY_ENABLED_APP_MODE,0);
        db.update(TABLE_IMPIANTO, values, null , null);
    }

    /**
     * Same reset as the Db variant but through its own database handle.
     */
    public void updateAllImpEnabledModeSMS(){
        SQLiteDatabase db=this.getWritableDatabase(PASS);
        ContentValues values=new ContentValues();
        values.put(KEY_ENABLED_APP_MODE,0);
        db.update(TABLE_IMPIANTO, values, null , null);
    }

    /**
     * Sets first app mode for one system by display name.
     */
    public void updateFirstAppMode(int mode, String nomeimpianto){
        SQLiteDatabase db=this.getWritableDatabase(PASS);
        ContentValues values=new ContentValues();
        values.put(KEY_FIRST_APP_MODE,mode);
        db.update(TABLE_IMPIANTO, values, KEY_NOME_IMP_UTENTE + "= '" + sqlEscape(nomeimpianto) +"'" , null);
    }

    /**
     * Handle-taking twin of updateFirstAppMode.
     */
    public void updateFirstAppModeDb(int mode, String nomeimpianto, SQLiteDatabase db){
        ContentValues values=new ContentValues();
        values.put(KEY_FIRST_APP_MODE,mode);
        db.update(TABLE_IMPIANTO, values, KEY_NOME_IMP_UTENTE + "= '" + sqlEscape(nomeimpianto) +"'" , null);
    }

    /**
     * Reads first app mode from the selected system; 0 both when no row is selected and when the
     * stored value is 0, so the two cases look the same.
     */
    public int getFirstAppMode(){
        SQLiteDatabase getmode = getWritableDatabase(PASS);
        int appmode = 0;
        Cursor cursor = getmode.rawQuery(String.format("SELECT %s FROM %s WHERE %s = 1", KEY_FIRST_APP_MODE, TABLE_IMPIANTO, KEY_SELECT), null);
        if (cursor.moveToFirst()) {
            appmode = cursor.getInt(0);
        }
        cursor.close();
        return appmode;
    }

    /**
     * Reads enabled app mode from the selected system, defaulting to 0 when no row is selected.
     */
    public int getEnabledAppMode(){
        SQLiteDatabase getmode = getWritableDatabase(PASS);
        int appmode = 0;
        Cursor cursor = getmode.rawQuery(String.format("SELECT %s FROM %s WHERE %s = 1", KEY_ENABLED_APP_MODE, TABLE_IMPIANTO, KEY_SELECT), null);
        if (cursor.moveToFirst()) {
            appmode = cursor.getInt(0);
        }
        cursor.close();
        return appmode;
    }

    /**
     * Stores the cloud permission text for a system by display name; getCloudPerms reads it back.
     */
    public void updateCloudPermissions(String mode, String nomeimp){
        SQLiteDatabase db=this.getWritableDatabase(PASS);
        ContentValues values=new ContentValues();
        values.put(KEY_CLOUD_PERMISSIONS,mode);
        db.update(TABLE_IMPIANTO, values, KEY_NOME_IMP_UTENTE + "= '" + sqlEscape(nomeimp) +"'" , null);
    }

    /**
     * Sets enabled app mode for one system by display name.
     */
    public void updateEnabledAppMode(int mode, String nomeimp){
        SQLiteDatabase db=this.getWritableDatabase(PASS);
        ContentValues values=new ContentValues();
        values.put(KEY_ENABLED_APP_MODE,mode);
        db.update(TABLE_IMPIANTO, values, KEY_NOME_IMP_UTENTE + "= '" + sqlEscape(nomeimp) +"'" , null);
    }

    /**
     * Stores the cloud user name, passed in the parameter named pwd, for a system found by phone
     * number.
     */
    public void updateCloudUser(String pwd, String nr){
        SQLiteDatabase user_impianto=this.getWritableDatabase(PASS);
        ContentValues values=new ContentValues();
        values.put(KEY_USER_CLOUD,pwd);
        user_impianto.update(TABLE_IMPIANTO, values, KEY_TEL + "= '" + sqlEscape(nr) +"'" , null);
    }

    /**
     * Stores the base notification sound for a system found by phone number.
     */
    public void updateSuonoNotBase(String suono, String nr){
        SQLiteDatabase user_impianto=this.getWritableDatabase(PASS);
        ContentValues values=new ContentValues();
        values.put(KEY_SUONO_NOT_BASE,suono);
        user_impianto.update(TABLE_IMPIANTO, values, KEY_TEL + "= '" + sqlEscape(nr) +"'" , null);
    }

    /**
     * Stores the alarm notification sound for a system found by phone number.
     */
    public void updateSuonoNotAllarme(String suono, String nr){
        SQLiteDatabase user_impianto=this.getWritableDatabase(PASS);
        ContentValues values=new ContentValues();
        values.put(KEY_SUONO_NOT_ALLARME,suono);
        user_impianto.update(TABLE_IMPIANTO, values, KEY_TEL + "= '" + sqlEscape(nr) +"'" , null);
    }

    /**
     * Trims the cloud password, encrypts it with StrongAES.CipherCloud, stores element 0 as
     * pwd_cloud, then hands the whole result to updateCryptCloud; getCloudPwd reverses this.
     */
    public void updateCloudPwd(String user, String nome_imp, Context c){
        SQLiteDatabase pwd_impianto=this.getWritableDatabase(PASS);
        ContentValues values=new ContentValues();
        user = user.trim();
        String[] aeschiave = new StrongAES(c).CipherCloud(true, user);
        values.put(KEY_PWD_CLOUD,aeschiave[0]);
        pwd_impianto.update(TABLE_IMPIANTO, values, KEY_NOME_IMP_UTENTE + "= '" + sqlEscape(nome_imp) +"'" , null);
        updateCryptCloud(aeschiave, nome_imp);
    }

    /**
     * Saves elements 1 and 2 of the CipherCloud result as crypt_cloud and iv_cloud, so the array
     * must hold at least three entries.
     */
    public void updateCryptCloud(String[] crypt, String nome_imp){
        SQLiteDatabase crypt_impianto=this.getWritableDatabase(PASS);
        ContentValues values=new ContentValues();
        values.put(KEY_CRYPT_CLOUD,crypt[1]);
        values.put(KEY_IV_CLOUD,crypt[2]);
        crypt_impianto.update(TABLE_IMPIANTO, values, KEY_NOME_IMP_UTENTE + "= '" + sqlEscape(nome_imp) +"'" , null);
    }

    /**
     * Writes the text "null", not SQL NULL, so getStat then returns the string "null" for that
     * system.
     */
    public void deleteStat(String nome_imp){
        SQLiteDatabase last_system = this.getWritableDatabase(PASS);
        ContentValues values=new ContentValues();
        values.put(KEY_LAST_STATUS,"null");
        last_system.update(TABLE_IMPIANTO, values, KEY_NOME_IMP_UTENTE + "= '" + sqlEscape(nome_imp) +"'" , null);
    }

    /**
     * Sets every contact name of a system to the text "null", keeping the rows; the system's
     * number comes from its display name through getSysNrFromName.
     */
    public void delete_contact(String nome_imp){
        SQLiteDatabase delete_num = this.getWritableDatabase(PASS);
        ContentValues values=new ContentValues();
        values.put(KEY_NUMERO_CONTATTO,"null");
        delete_num.update(TABLE_RUBRICA, values, KEY_TELEFONO + " = ?", new String[]{getSysNrFromName(nome_imp.trim()).trim()});
    }

    /**
     * Removes a system and its history; with TYPE "Pers" its custom commands go too; each number
     * lookup runs before the impianti row is deleted, because getSysNrFromName reads that row.
     */
    public void deleteSys(String nome_imp, String TYPE){
        SQLiteDatabase delete_system = this.getWritableDatabase(PASS);

        if(TYPE.equals("Pers"))
        delete_system.delete(TABLE_CUSTOM_COMANDI, KEY_TEL + " = '" + sqlEscape(getSysNrFromName(nome_imp).trim()) + "'", null);
        delete_system.delete(TABLE_STORICO_CENTRALE, KEY_TELEFONO + " = '" + sqlEscape(getSysNrFromName(nome_imp).trim()) + "'", null);
        delete_system.delete(TABLE_STORICO, KEY_INFO_EVENTO + " = '" + sqlEscape(getSysNrFromName(nome_imp).trim()) + "'", null);
        delete_system.delete(TABLE_IMPIANTO, KEY_NOME_IMP_UTENTE + " = '" + sqlEscape(nome_imp) + "'", null);
        nome_imp = getSysNrFromName(nome_imp).trim();
    }

    /**
     * With span_user false renames the system with that phone number, which changes its primary
     * key; with true it renames the user in every profile row.
     */
    public void updateName(String username, String nr, boolean span_user){
        SQLiteDatabase update_user=this.getWritableDatabase(PASS);
        String name = username;
        ContentValues values=new ContentValues();
        if(span_user == false){
            values.put(KEY_NOME_IMP_UTENTE,name);
            update_user.update(TABLE_IMPIANTO, values, KEY_TEL + "= '" + sqlEscape(nr.trim()) +"'" , null);
        }
        else
        {  values.put(KEY_NOME_UTENTE,name);
            update_user.update(TABLE_PROFILE, values, null , null);}
    }

    /**
     * Finds a command by its old name nomePers1 within one system number and replaces both its
     * name and command text.
     */
    public void updateCustomCommand(String nomePers, String comandoPers, String tel, String nomePers1){
        SQLiteDatabase update_custom_comm=this.getWritableDatabase(PASS);
        ContentValues values=new ContentValues();
        values.put(KEY_NOME_PERS,nomePers);
        values.put(KEY_COMANDO_PERS,comandoPers);
        update_custom_comm.update(TABLE_CUSTOM_COMANDI, values, KEY_NOME_PERS + "= '" + sqlEscape(nomePers1) +"'" + " AND " + KEY_TEL + "= '" + sqlEscape(tel) + "'"  , null);
    }

    /**
     * Stores the email lowercased in every profile row, matching how insert_profile stores it.
     */
    public void updateMail(String mail){
        SQLiteDatabase update_mail=this.getWritableDatabase(PASS);
        ContentValues values=new ContentValues();
        values.put(KEY_EMAIL,mail.toLowerCase());
        update_mail.update(TABLE_PROFILE, values, null , null);
    }

    /**
     * Stores the salted SHA-512 hex digest of the new password in every profile row, using the
     * salt bytes getSHA returns.
     */
    public void updatePass(String pass){
        SQLiteDatabase update_pwd=this.getWritableDatabase(PASS);
        ContentValues values=new ContentValues();
        String shapwd = SHA(pass,getSHA());
        values.put(KEY_PASS,shapwd);
        update_pwd.update(TABLE_PROFILE, values, null , null);
    }

    /**
     * Trims the access code, encrypts it with StrongAES.Cipher, stores element 0 as chiave and
     * passes the result on to updateKeys; getChiave reverses this for the selected system.
     */
    public void updateCode(String code, String nome_imp, Context c){
        SQLiteDatabase code_impianto=this.getWritableDatabase(PASS);
        ContentValues values=new ContentValues();
        code = code.trim();
        String[] aeschiave = new StrongAES(c).Cipher(true, code);
        values.put(KEY_CHIAVE,aeschiave[0]);
        code_impianto.update(TABLE_IMPIANTO, values, KEY_NOME_IMP_UTENTE + "= '" + sqlEscape(nome_imp) +"'" , null);
        updateKeys(aeschiave, nome_imp);
    }

    /**
     * Saves elements 1 and 2 of the Cipher result as crypt and iv, which getCrypt reads for the
     * selected system.
     */
    public void updateKeys(String[] keys, String nome_imp){
        SQLiteDatabase keys_impianto=this.getWritableDatabase(PASS);
        ContentValues values=new ContentValues();
        values.put(KEY_CRYPT,keys[1]);
        values.put(KEY_IV,keys[2]);
        keys_impianto.update(TABLE_IMPIANTO, values, KEY_NOME_IMP_UTENTE + "= '" + sqlEscape(nome_imp) +"'" , null);
    }

    /**
     * Clears the flag on every selected row first, then sets it on the named one, so afterwards at
     * most one row has selezionata 1; the text "0" and "1" become integers under the column's
     * INTEGER affinity, which keeps the "= 1" tests working.
     */
    public void Selected(String nome_imp){
        SQLiteDatabase update_select=this.getWritableDatabase(PASS);
        ContentValues unselect=new ContentValues();
        ContentValues values=new ContentValues();
        unselect.put(KEY_SELECT,"0");
        update_select.update(TABLE_IMPIANTO, unselect, KEY_SELECT + "= 1" , null);
        values.put(KEY_SELECT,"1");
        update_select.update(TABLE_IMPIANTO, values, KEY_NOME_IMP_UTENTE + "= '" + sqlEscape(nome_imp) +"'" , null);

    }

    /**
     * Stores the remember flag as 1 or 0 in every profile row; checkRememberEnabled reads it back.
     */
    public void Remember(boolean rem){
        SQLiteDatabase remember=this.getWritableDatabase(PASS);
        ContentValues values=new ContentValues();
        values.put(KEY_REMEMBER, rem ? 1 : 0);
        remember.update(TABLE_PROFILE, values, null , null);
    }
    /**
     * Clears the remember flag in every profile row, the same effect as Remember(false).
     */
    public void Logout(){
        SQLiteDatabase remember=this.getWritableDatabase(PASS);
        ContentValues values=new ContentValues();
        values.put(KEY_REMEMBER, 0);
        remember.update(TABLE_PROFILE, values, null , null);
    }
    /**
     * Stores the fingerprint flag as 1 or 0; checkFingerEnabled treats only 1 as on.
     */
    public void Finger(boolean finger){
        SQLiteDatabase remember=this.getWritableDatabase(PASS);
        ContentValues values=new ContentValues();
        values.put(KEY_FINGER, finger ? 1 : 0);
        remember.update(TABLE_PROFILE, values, null , null);
    }

    /**
     * Builds an 18-character string from 36 letters and digits and returns its bytes.
     */
    protected byte[] getSaltString() {
        String SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        StringBuilder salt = new StringBuilder();
        Random rnd = new Random();
        while (salt.length() < 18) { // length of the random string.
            // nextFloat lies in [0, 1), so the index runs from 0 to 35; 0.5 gives 18, the letter
            // S.
            int index = (int) (rnd.nextFloat() * SALTCHARS.length());
            salt.append(SALTCHARS.charAt(index));
        }
        String saltStr = salt.toString();
        return saltStr.getBytes();

    }
    /**
     * Returns the lowercase hex SHA-512 of the salt bytes followed by the password bytes: 64 bytes
     * give 128 characters, or null if the algorithm is unavailable.
     */
    private static String SHA(String pass, byte[] sha) {

        String generatedPassword = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            md.update(sha);
            byte[] bytes = md.digest(pass.getBytes());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) drops the first, keeping a
                // leading zero: byte 0x0A gives 266, "10a", then "0a".
                sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
            }
            generatedPassword = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return generatedPassword;
    }

    /**
     * Inserts a newly generated salt through insert_extra, then reads the sha column from the
     * first row of the extra table and returns its bytes, or null when no row or column can be
     * read.
     */
    public byte[] getSHA(){
        String sha = null;
        SQLiteDatabase delete_extra = this.getWritableDatabase(PASS);
        delete_extra.rawQuery("DELETE FROM " + TABLE_EXTRA, null);
        insert_extra(getSaltString());
        SQLiteDatabase shagetter = getWritableDatabase(PASS);
        Cursor cursor = shagetter.rawQuery("SELECT sha FROM " + TABLE_EXTRA, null);
        // rawQuery returns a cursor object here; when no row exists, getString throws, the catch
        // prints it, and sha stays null.
        if(cursor != null){
            cursor.moveToFirst();
        }
        try {
            sha = cursor.getString(cursor.getColumnIndex("sha"));
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        if(sha!=null) {
            byte[] pwdbytes = sha.getBytes();
            return pwdbytes;
        }
        else return null;
    }
    /**
     * Returns crypt and iv of the selected system; with no selected row the getString calls throw,
     * the catch prints it, and the array comes back holding nulls.
     */
    public String[] getCrypt(){
        String[] crypt = new String[2];
        SQLiteDatabase cryptgetter = getWritableDatabase(PASS);
        Cursor cursor = cryptgetter.rawQuery("SELECT crypt, iv FROM " + TABLE_IMPIANTO + " WHERE selezionata = 1" , null);
        if(cursor != null){
            cursor.moveToFirst();
        }
        try {
            crypt[0] = cursor.getString(cursor.getColumnIndex("crypt"));
            crypt[1] = cursor.getString(cursor.getColumnIndex("iv"));
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        cursor.close();
        return crypt;
    }

    /**
     * Same pattern as getCrypt for crypt_cloud and iv_cloud of the selected system; nulls when
     * nothing is selected.
     */
    public String[] getCryptCloud(){
        String[] crypt = new String[2];
        SQLiteDatabase cryptgetter = getWritableDatabase(PASS);
        Cursor cursor = cryptgetter.rawQuery("SELECT crypt_cloud, iv_cloud FROM " + TABLE_IMPIANTO + " WHERE selezionata = 1" , null);
        if(cursor != null){
            cursor.moveToFirst();
        }
        try {
            crypt[0] = cursor.getString(cursor.getColumnIndex("crypt_cloud"));
            crypt[1] = cursor.getString(cursor.getColumnIndex("iv_cloud"));
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        cursor.close();
        return crypt;
    }

    /**
     * Writes the text "null" as last status on every system row.
     */
    public void deleteStat(){
        SQLiteDatabase last_system = this.getWritableDatabase(PASS);
        ContentValues values=new ContentValues();
        values.put(KEY_LAST_STATUS,"null");
        last_system.update(TABLE_IMPIANTO, values, null , null);
    }

    /**
     * Deletes every custom command with that name, whichever system it belongs to.
     */
    public void deletePersCommand(String nome){
        SQLiteDatabase delete_comand = this.getWritableDatabase(PASS);
        ContentValues values = new ContentValues();
        delete_comand.delete(TABLE_CUSTOM_COMANDI, KEY_NOME_PERS + " = '" + sqlEscape(nome) + "'", null);
    }

    /**
     * Returns the type name of the system with that trimmed phone number; "" when no row matches
     * and null when the row's impianto is NULL.
     */
    public String getTCfromNr(String nr){
        SQLiteDatabase getTCfromNr = getWritableDatabase(PASS);
        String nometc = "";
        Cursor cursor = getTCfromNr.rawQuery(String.format("SELECT %s FROM %s WHERE %s = '%s'", KEY_IMPIANTO, TABLE_IMPIANTO, KEY_TEL, sqlEscape(nr.trim())), null);
        if(cursor.moveToFirst()){
            nometc = cursor.getString(0);
        }
        cursor.close();
        return  nometc;
    }

    /**
     * Joins the system to its type through impianto = nome_imp and returns program, input and
     * output counts as strings; with no system or no matching type the array holds three nulls.
     */
    public  String[] getDetailsTC(String nr){
        String[] details = new String[3];
        SQLiteDatabase get_details = getWritableDatabase(PASS);
        Cursor cursor = get_details.rawQuery(String.format("SELECT %s,%s,%s FROM %s, %s WHERE %s = '%s' AND %s = %s",
                KEY_NPROG, KEY_NING, KEY_NUSC,
                TABLE_IMPIANTO, TABLE_TC,
                KEY_TEL, sqlEscape(nr.trim()),
                KEY_IMPIANTO, KEY_NOME_IMP), null);
        if(cursor.moveToFirst()){
            details[0] = cursor.getString(0);
            details[1] = cursor.getString(1);
            details[2] = cursor.getString(2);
        }
        cursor.close();
        return details;
    }

    /**
     * Same join, returning the eight technical input fields from ing_rete to in_sens_vita; the
     * lock input is not among them.
     */
    public  String[] getTechDetailsTC(String nr){
        String[] details = new String[8];
        SQLiteDatabase get_details = getWritableDatabase(PASS);
        Cursor cursor = get_details.rawQuery(String.format("SELECT %s,%s,%s,%s,%s,%s,%s,%s FROM %s, %s WHERE %s = '%s' AND %s = %s",
                KEY_INRETE, KEY_INBAT, KEY_IN24,
                KEY_INFAIL, KEY_INCHIAVE, KEY_IN24PER,
                KEY_INSENSBAT, KEY_INSENSVITA,
                TABLE_IMPIANTO, TABLE_TC,
                KEY_TEL, sqlEscape(nr.trim()),
                KEY_IMPIANTO, KEY_NOME_IMP), null);
        if(cursor.moveToFirst()){
            details[0] = cursor.getString(0);
            details[1] = cursor.getString(1);
            details[2] = cursor.getString(2);
            details[3] = cursor.getString(3);
            details[4] = cursor.getString(4);
            details[5] = cursor.getString(5);
            details[6] = cursor.getString(6);
            details[7] = cursor.getString(7);
        }
        cursor.close();
        return details;
    }

    /**
     * Returns app_mode of the named type, or 0 when the type is unknown.
     */
    public  int getCPAvailableAppMode(String nometc){
        int appmode = 0;
        SQLiteDatabase get_appmode = getWritableDatabase(PASS);
        Cursor cursor = get_appmode.rawQuery(String.format("SELECT %s FROM %s WHERE %s = '%s'",
                KEY_APP_MODE,
                TABLE_TC, KEY_NOME_IMP, sqlEscape(nometc)), null);
        if(cursor.moveToFirst()){
            appmode = cursor.getInt(0);
        }
        cursor.close();
        return appmode;
    }

    /**
     * Returns the cloud user of the system with that trimmed phone number; "" when none matches.
     */
    public String getCloudEmail(String nr){
        SQLiteDatabase get_cloud_user = getWritableDatabase(PASS);
        String nome = "";
        Cursor cursor = get_cloud_user.rawQuery(String.format("SELECT %s FROM %s WHERE %s = '%s'", KEY_USER_CLOUD, TABLE_IMPIANTO, KEY_TEL, sqlEscape(nr.trim())), null);
        if(cursor.moveToFirst()){
            nome = cursor.getString(0);
        }
        cursor.close();
        return  nome;
    }

    /**
     * Reads the encrypted cloud password by display name and decrypts it with CipherCloud(false,
     * …); when no row matches, "" goes to the decryption.
     */
    public  String getCloudPwd(String nome_imp, Context context){
        SQLiteDatabase get_cloud_pwd = getWritableDatabase(PASS);
        String pwd = "";
        Cursor cursor = get_cloud_pwd.rawQuery(String.format("SELECT %s FROM %s WHERE %s = '%s'", KEY_PWD_CLOUD, TABLE_IMPIANTO, KEY_NOME_IMP_UTENTE, sqlEscape(nome_imp)), null);
        if(cursor.moveToFirst()){
            pwd = cursor.getString(0);
        }
        cursor.close();
        String aeschiave[] = new StrongAES(context).CipherCloud(false, pwd);
        return (aeschiave[0]);
    }

    /**
     * Returns the cloud permission text of a system by display name; "" when none matches.
     */
    public  String getCloudPerms(String nome_imp) {
        SQLiteDatabase get_cloud_perms = getWritableDatabase(PASS);
        String pwd = "";
        Cursor cursor = get_cloud_perms.rawQuery(String.format("SELECT %s FROM %s WHERE %s = '%s'",KEY_CLOUD_PERMISSIONS, TABLE_IMPIANTO, KEY_NOME_IMP_UTENTE, sqlEscape(nome_imp)), null);
        if(cursor.moveToFirst()){
            pwd = cursor.getString(0);
        }
        cursor.close();
        return pwd;
    }

    /**
     * Returns the enabled-notifications text of a system by trimmed phone number, or "" when none
     * matches.
     */
    public String getNotificheAbilitate(String nr){
        SQLiteDatabase get_abilita = getWritableDatabase(PASS);
        String abilita = "";
        Cursor cursor = get_abilita.rawQuery(String.format("SELECT %s FROM %s WHERE %s = '%s'", KEY_NOTIFICHE_ABILITATE, TABLE_IMPIANTO, KEY_TEL, sqlEscape(nr.trim())), null);
        if(cursor.moveToFirst()){
            abilita = cursor.getString(0);
        }
        cursor.close();
        return  abilita;
    }

    /**
     * Returns the base notification sound of a system, or "" when none matches.
     */
    public String getBaseSound(String nr){
        SQLiteDatabase get_base = getWritableDatabase(PASS);
        String base = "";
        Cursor cursor = get_base.rawQuery(String.format("SELECT %s FROM %s WHERE %s = '%s'", KEY_SUONO_NOT_BASE, TABLE_IMPIANTO, KEY_TEL, sqlEscape(nr.trim())), null);
        if(cursor.moveToFirst()){
            base = cursor.getString(0);
        }
        cursor.close();
        return  base;
    }

    /**
     * Returns the alarm notification sound of a system, or "" when none matches.
     */
    public String getAlarmSound(String nr){
        SQLiteDatabase get_allarme = getWritableDatabase(PASS);
        String allarme = "";
        Cursor cursor = get_allarme.rawQuery(String.format("SELECT %s FROM %s WHERE %s = '%s'", KEY_SUONO_NOT_ALLARME, TABLE_IMPIANTO, KEY_TEL, sqlEscape(nr.trim())), null);
        if(cursor.moveToFirst()){
            allarme = cursor.getString(0);
        }
        cursor.close();
        return  allarme;
    }

    /**
     * Returns the notifications flag, 0 when the system is unknown; a NULL column also reads as 0.
     */
    public int getFlagNots(String nr){
        SQLiteDatabase get_flag_nots = getWritableDatabase(PASS);
        int noti = 0;
        Cursor cursor = get_flag_nots.rawQuery(String.format("SELECT %s FROM %s WHERE %s = '%s'", KEY_NOTIFICHE, TABLE_IMPIANTO, KEY_TEL, sqlEscape(nr.trim())), null);
        if(cursor.moveToFirst()){
            noti = cursor.getInt(0);
        }
        cursor.close();
        return noti;
    }

    /**
     * Returns the sound flag read with getInt, 0 when the system is unknown.
     */
    public int getFlagSound(String nr){
        SQLiteDatabase get_flag_sound = getWritableDatabase(PASS);
        int suono = 0;
        Cursor cursor = get_flag_sound.rawQuery(String.format("SELECT %s FROM %s WHERE %s = '%s'", KEY_NOTIFICHE_SONORE, TABLE_IMPIANTO, KEY_TEL, sqlEscape(nr.trim())), null);
        if(cursor.moveToFirst()){
            suono = cursor.getInt(0);
        }
        cursor.close();
        return suono;
    }

    /**
     * Returns the display name of the selected system, or "" when none is selected.
     */
    public String getActiveSystem(){
        SQLiteDatabase sys_selected = getWritableDatabase(PASS);
        String nome = "";
        Cursor cursor = sys_selected.rawQuery(String.format("SELECT %s FROM %s WHERE %s = 1", KEY_NOME_IMP_UTENTE, TABLE_IMPIANTO, KEY_SELECT), null);
        if(cursor.moveToFirst()){
            nome = cursor.getString(0);
        }
        cursor.close();
        return  nome;
    }

    /**
     * Returns the cloud code of the selected system, or "" when none is selected.
     */
    public String getCloudCode(){

        SQLiteDatabase cloudcode = getWritableDatabase(PASS);
        String cloud_code = "";
        Cursor cursor = cloudcode.rawQuery(String.format("SELECT %s FROM %s WHERE %s = 1", KEY_CLOUD_CODE_CP, TABLE_IMPIANTO, KEY_SELECT),null);
        if(cursor.moveToFirst()){
            cloud_code =  cursor.getString(0);
        }
        cursor.close();
        return (cloud_code);
    }

    /**
     * Same query and result as getCloudCode.
     */
    public String getSelectedCloudCode(){

        SQLiteDatabase getcl = getWritableDatabase(PASS);
        String cloud_code = "";
        Cursor cursor = getcl.rawQuery(String.format("SELECT %s FROM %s WHERE %s = 1", KEY_CLOUD_CODE_CP, TABLE_IMPIANTO, KEY_SELECT),null);
        if(cursor.moveToFirst()){
            cloud_code =  cursor.getString(0);
        }
        cursor.close();
        return (cloud_code);
    }

    /**
     * Also returns the selected system's cloud code, not its name or number.
     */
    public String getSystem(){

        SQLiteDatabase getcl = getWritableDatabase(PASS);
        String cloud_code = "";
        Cursor cursor = getcl.rawQuery(String.format("SELECT %s FROM %s WHERE %s = 1", KEY_CLOUD_CODE_CP, TABLE_IMPIANTO, KEY_SELECT),null);
        if(cursor.moveToFirst()){
            cloud_code =  cursor.getString(0);
        }
        cursor.close();
        return (cloud_code);
    }

    /**
     * Maps a display name to its phone number, "" when unknown; deleteSys and delete_contact rely
     * on it while the row still exists.
     */
    public String getSysNrFromName(String name){
        SQLiteDatabase getnr = getWritableDatabase(PASS);
        String nr = "";
        Cursor cursor = getnr.rawQuery(String.format("SELECT %s FROM %s WHERE %s = '%s'", KEY_TEL, TABLE_IMPIANTO, KEY_NOME_IMP_UTENTE, sqlEscape(name)), null);
        if(cursor.moveToFirst()){
            nr =  cursor.getString(0);
        }
        cursor.close();
        return (nr);
    }

    /**
     * Returns the last status text for a phone number; "" when unknown, and the text "null" after
     * deleteStat.
     */
    public String getStat(String nr){
        SQLiteDatabase ultimo_stato = getWritableDatabase(PASS);
        String stat = "";

        Cursor cursor = ultimo_stato.rawQuery(String.format("SELECT %s FROM %s WHERE %s = '%s'", KEY_LAST_STATUS, TABLE_IMPIANTO, KEY_TEL, sqlEscape(nr.trim())), null);
        if(cursor.moveToFirst()){
            stat = cursor.getString(0);
        }
        cursor.close();

        return  stat;
    }

    /**
     * Returns the toggle text for a trimmed phone number, or "" when none matches.
     */
    public String getToogle(String nr){
        SQLiteDatabase toogle = getWritableDatabase(PASS);
        String tgl = "";
        Cursor cursor = toogle.rawQuery(String.format("SELECT %s FROM %s WHERE %s = '%s'", KEY_TOOGLE, TABLE_IMPIANTO, KEY_TEL, sqlEscape(nr.trim())), null);
        if(cursor.moveToFirst()){
            tgl = cursor.getString(0);
        }
        cursor.close();

        return  tgl;
    }

    public  int getCountComandsPers(String nr){
        SQLiteDatabase get_comands = getWritableDatabase(PASS);
        int count = 0;
        Cursor countcursor = get_comands.rawQuery(String.format("SELECT COUNT(%s) FROM %s WHERE %s = '%s'",
                KEY_NOME_PERS, TABLE_CUSTOM_COMANDI, KEY_TEL, sqlEscape(nr)), null);
        // The count comes from this second query, bound with a ? argument; moveToFirst fails on an
        // empty result and count stays 0, otherwise getCount gives the number of rows.
        Cursor cursor = get_comands.rawQuery("select * from custom_comandi WHERE tel = ?;", new String[]{nr});
        if(cursor.moveToFirst()){
            count = cursor.getCount();
        }
        cursor.close();
        return count;
    }

    /**
     * Returns the type name of the selected system; hasScenariTC, hasFogTC and N_contatti start
     * from it.
     */
    public String getTC(){
        SQLiteDatabase tipo_centrale = getWritableDatabase(PASS);
        String tc = "";
        Cursor cursor = tipo_centrale.rawQuery(String.format("SELECT %s FROM %s WHERE %s = 1", KEY_IMPIANTO, TABLE_IMPIANTO, KEY_SELECT), null);
        if(cursor.moveToFirst()){
            tc = cursor.getString(0);
        }
        cursor.close();

        return tc;
    }

    /**
     * Looks up the selected system's type and returns its scenario count; 0 when no system is
     * selected or the type is missing, and the type seeded in version 9, for example, gives 5.
     */
    public int hasScenariTC(){
        SQLiteDatabase scenariTC = getWritableDatabase(PASS);
        String tc = getTC();
        int hasSc = 0;
        Cursor cursor = scenariTC.rawQuery(String.format("SELECT %s FROM %s WHERE %s = '%s'", KEY_SCENARI, TABLE_TC, KEY_NOME_IMP, sqlEscape(tc)), null);
        if(cursor.moveToFirst()){
            hasSc = cursor.getInt(0);
        }
        cursor.close();

        return hasSc;
    }

    /**
     * Returns fog_mode of the selected system's type, 0 when there is no selected system or type.
     */
    public int hasFogTC(){
        SQLiteDatabase fogSTC = getWritableDatabase(PASS);
        String tc = getTC();
        int hasFog = 0;
        Cursor cursor = fogSTC.rawQuery(String.format("SELECT %s FROM %s WHERE %s = '%s'", KEY_FOG_MODE, TABLE_TC, KEY_NOME_IMP, sqlEscape(tc)), null);
        if(cursor.moveToFirst()){
            hasFog = cursor.getInt(0);
        }
        cursor.close();

        return hasFog;
    }

    /**
     * Returns the phone number of the selected system, or "" when none is selected; updateNr and
     * delete_contatto use it as the current number.
     */
    public String getNr(){
        SQLiteDatabase nr = getWritableDatabase(PASS);
        String nome = "";
        Cursor cursor = nr.rawQuery(String.format("SELECT %s FROM %s WHERE %s = 1", KEY_TEL, TABLE_IMPIANTO, KEY_SELECT), null);
        if(cursor.moveToFirst()){
            nome = cursor.getString(0);
        }
        cursor.close();

        return  nome;
    }

    /**
     * Returns the phone number of the first system carrying that cloud code, or "" when none does.
     */
    public String getImpiantobyCloud(String cc){
        SQLiteDatabase impInSelected = getWritableDatabase(PASS);
        String nometc = "";
        Cursor cursor = impInSelected.rawQuery(String.format("SELECT %s FROM %s WHERE %s = '%s'", KEY_TEL, TABLE_IMPIANTO, KEY_CLOUD_CODE_CP, sqlEscape(cc)), null);
        if(cursor.moveToFirst()){
            nometc = cursor.getString(0);
        }
        cursor.close();
        return  nometc;
    }

    /**
     * Returns the camera-app package recorded for a phone number, untrimmed, or "" when unknown.
     */
    public String getCurrentTVCCSelection(String nr){
        SQLiteDatabase current_tvcc = getWritableDatabase(PASS);
        String packagen = "";
        Cursor cursor = current_tvcc.rawQuery(String.format("SELECT %s FROM %s WHERE %s = '%s'", KEY_TVCC_APK_NAME, TABLE_IMPIANTO, KEY_TEL, sqlEscape(nr)), null);
        if(cursor.moveToFirst()){
            packagen = cursor.getString(0);
        }
        cursor.close();

        return  packagen;
    }

    /**
     * Returns the customization text of a system by display name, or "" when unknown.
     */
    public String getCustomization(String nome_imp){
        SQLiteDatabase testi = getWritableDatabase(PASS);
        String testi_cl = "";
        Cursor cursor = testi.rawQuery(String.format("SELECT %s FROM %s WHERE %s = '%s'", KEY_TESTI, TABLE_IMPIANTO, KEY_NOME_IMP_UTENTE, sqlEscape(nome_imp)), null);
        if(cursor.moveToFirst()){
            testi_cl = cursor.getString(0);
        }
        cursor.close();
        return testi_cl;
    }

    /**
     * Lists the phone numbers of all systems in the order the query returns them; empty when there
     * are none.
     */
    public List<String> getAllNr() {
        SQLiteDatabase system = getWritableDatabase(PASS);
        List<String> ls = new ArrayList();
        String selectQuery = String.format("SELECT %s FROM %s", KEY_TEL, TABLE_IMPIANTO);
        Cursor cursor = system.rawQuery(selectQuery, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int nrcol = cursor.getColumnIndexOrThrow(KEY_TEL);
                    ls.add(cursor.getString(nrcol));
                }
                while(cursor.moveToNext());
            }
        }
        cursor.close();
        return ls;
    }

    /**
     * Lists the display names of all systems in the order the query returns them.
     */
    public List<String> getAllSystemsUser() {
        SQLiteDatabase system = getWritableDatabase(PASS);
        List<String> ls = new ArrayList();
        String selectQuery = String.format("SELECT %s FROM %s", KEY_NOME_IMP_UTENTE, TABLE_IMPIANTO);
        Cursor cursor = system.rawQuery(selectQuery, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int nrcol = cursor.getColumnIndexOrThrow(KEY_NOME_IMP_UTENTE);
                    ls.add(cursor.getString(nrcol));
                }
                while(cursor.moveToNext());
            }
        }
        cursor.close();
        return ls;
    }

    /**
     * Reads the selected system's encrypted access code and returns element 0 of
     * StrongAES.Cipher(false, …); with no selected system "" is what gets decrypted.
     */
    public  String getChiave(Context c) {
        SQLiteDatabase aes = getWritableDatabase(PASS);
        String aeschiave = "";
        Cursor cursor = aes.rawQuery(String.format("SELECT %s FROM %s WHERE %s = 1", KEY_CHIAVE, TABLE_IMPIANTO, KEY_SELECT),null);
        if(cursor.moveToFirst()){
            aeschiave = cursor.getString(0);
        }
        cursor.close();
        String[] aesctr =new StrongAES(c).Cipher(false, aeschiave);
        return aesctr[0];
    }

    /**
     * True only when the first profile row's impronta is 1; with no profile row getInt throws, the
     * catch prints it and false is returned.
     */
    public boolean checkFingerEnabled(){
        SQLiteDatabase user_db = getWritableDatabase(PASS);
        int enabled = 0;
        boolean act = false;
        Cursor cursor = user_db.rawQuery("SELECT impronta FROM " + TABLE_PROFILE , null);
        if(cursor != null){
            cursor.moveToFirst();
    }
    try {
        enabled = cursor.getInt(cursor.getColumnIndex("impronta"));
        act = enabled == 1;
    }catch (Exception e){
        e.printStackTrace();
    }
    finally {
        cursor.close();
    }
        return act;
}


    /**
     * Returns nome_utente of the first profile row, or "" when there is none.
     */
    public  String getUserName(){
        SQLiteDatabase user_db = getWritableDatabase(PASS);
        String user = "";
        Cursor cursor = user_db.rawQuery("SELECT nome_utente FROM " + TABLE_PROFILE , null);
        if(cursor != null){
            cursor.moveToFirst();
        }
        try {
            user = cursor.getString(cursor.getColumnIndex("nome_utente"));
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }

        return user;
    }

    /**
     * Returns the stored token of the first profile row, "" when there is none; the finally block
     * closes the cursor on both paths.
     */
    public  String getFcmToken(){
        SQLiteDatabase user_db = getWritableDatabase(PASS);
        String fcm = "";
        Cursor cursor = user_db.rawQuery("SELECT fcm_token FROM " + TABLE_PROFILE , null);
        if(cursor != null){
            cursor.moveToFirst();
        }
        try {
            fcm = cursor.getString(cursor.getColumnIndex("fcm_token"));

        }catch (Exception e){
            e.printStackTrace();
        }
        finally {
            cursor.close();
        }
        return fcm;
    }

    /**
     * Returns the cloud user of the selected system, or "" when none is selected.
     */
    public  String getUserNameCloud(){
        SQLiteDatabase user_db = getWritableDatabase(PASS);
        String user = "";
        Cursor cursor = user_db.rawQuery("SELECT user_cloud FROM " + TABLE_IMPIANTO + " WHERE " + KEY_SELECT + " = 1" , null);
        if(cursor != null){
            cursor.moveToFirst();
        }
        try {
            user = cursor.getString(cursor.getColumnIndex("user_cloud"));
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }

        return user;
    }

    /**
     * True when a system has that trimmed cloud user; with no match getString throws on the empty
     * cursor and false comes back.
     */
    public  boolean isUserNameCloudExists(String usr_cloud){
        SQLiteDatabase user_db = getWritableDatabase(PASS);
        String user = "";
        Cursor cursor = user_db.rawQuery("SELECT user_cloud FROM " + TABLE_IMPIANTO + " WHERE " + KEY_USER_CLOUD + " = '" + sqlEscape(usr_cloud.trim()) + "'" , null);
        if(cursor != null){
            cursor.moveToFirst();
        }
        try {
            user = cursor.getString(cursor.getColumnIndex("user_cloud"));
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
            return false;

        }

        return true;
    }

    /**
     * Collects user_cloud from every system, NULLs included; on an empty table the first getString
     * throws, so the list comes back empty.
     */
    public  ArrayList<String> getAllUserNameCloud(){
        SQLiteDatabase user_db = getWritableDatabase(PASS);
        ArrayList<String> user = new ArrayList<String>();
        Cursor cursor = user_db.rawQuery("SELECT user_cloud FROM " + TABLE_IMPIANTO , null);
        if(cursor != null){
            cursor.moveToFirst();
        }
        try {
            do {
                user.add(cursor.getString(cursor.getColumnIndex("user_cloud")));
            } while (cursor.moveToNext());
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }

        return user;
    }

    /**
     * Returns the email of the first profile row, or "" when none exists.
     */
    public String getEmail(){
        SQLiteDatabase user_db = getWritableDatabase(PASS);
        String email = "";
        Cursor cursor = user_db.rawQuery("SELECT email FROM " + TABLE_PROFILE , null);
        if(cursor != null){
            cursor.moveToFirst();
        }
        try {
            email = cursor.getString(cursor.getColumnIndex("email"));
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }

        return email;
    }
    /**
     * True only when the first profile row's ricordami is 1; false when the table is empty.
     */
    public  boolean checkRememberEnabled(){
        SQLiteDatabase user_db = getWritableDatabase(PASS);
        int enabled = 0;
        boolean act = false;
        Cursor cursor = user_db.rawQuery("SELECT ricordami FROM " + TABLE_PROFILE , null);
        if(cursor != null){
            cursor.moveToFirst();
    }
    try {
        enabled = cursor.getInt(cursor.getColumnIndex("ricordami"));
        act = enabled == 1;
        cursor.close();
    }catch (Exception e){
        e.printStackTrace();
    }
        cursor.close();

        return act;
}

    /**
     * Returns nine technical input fields of the selected system's type, ending with the lock
     * input; all zeros when no system is selected or its type is missing, while -1 values from the
     * seeded rows come back as -1.
     */
    public int[] getIngTecTC(){
        SQLiteDatabase nometc = getWritableDatabase(PASS);
        int[] inptec = new int[9];
        Cursor cursor = nometc.rawQuery(String.format("SELECT %s,%s,%s,%s,%s,%s,%s,%s,%s FROM %s, %s WHERE %s = 1 AND %s = %s",
                KEY_INRETE, KEY_INBAT, KEY_IN24, KEY_INFAIL, KEY_INCHIAVE, KEY_IN24PER, KEY_INSENSBAT, KEY_INSENSVITA, KEY_INLOCK,
                TABLE_TC, TABLE_IMPIANTO,
                KEY_SELECT, KEY_IMPIANTO, KEY_NOME_IMP), null);
        if(cursor.moveToFirst()){
            inptec[0] = cursor.getInt(0);
            inptec[1] = cursor.getInt(1);
            inptec[2] = cursor.getInt(2);
            inptec[3] = cursor.getInt(3);
            inptec[4] = cursor.getInt(4);
            inptec[5] = cursor.getInt(5);
            inptec[6] = cursor.getInt(6);
            inptec[7] = cursor.getInt(7);
            inptec[8] = cursor.getInt(8);
        }
        cursor.close();
        return inptec;
    }

    public void Drop(){
        dbexec.execSQL("DROP DATABASE " + DATABASE_NAME + ";");
    }

    /**
     * Deletes the stored text messages for one phone number and returns how many rows went.
     */
    public int deleteAllHIstroy(String tel){
        SQLiteDatabase deletehistory = this.getWritableDatabase(PASS);
        int rowsDeleted = 0;
        rowsDeleted = deletehistory.delete(TABLE_STORICO_CENTRALE, KEY_TELEFONO + " = ?",new  String[]{tel});
        return rowsDeleted;
    }


    /**
     * Builds "time-\nmessage" strings for one number, walking from the last row to the first, so
     * the list is the reverse of the query's order.
     */
    public List<String> getStoricoTC(String tel) {
        SQLiteDatabase get_history = this.getWritableDatabase(PASS);
        String selectQuery = "SELECT * FROM " + TABLE_STORICO_CENTRALE+ " WHERE "+ KEY_TELEFONO +" ='"+sqlEscape(tel)+"'";
        Cursor cursor = get_history.rawQuery(selectQuery, null);
        List<String> items = new ArrayList<String>();
        if (cursor != null) {
            if (cursor.moveToLast()) {
                do {
                    int msgCol = cursor.getColumnIndexOrThrow(KEY_MESSAGGIO);
                    int dateCol = cursor.getColumnIndexOrThrow(KEY_MESSAGGIO_ORA);
                    items.add(cursor.getString(dateCol) + "-\n" + cursor.getString(msgCol));
                }
                while(cursor.moveToPrevious());
            }
        }
        cursor.close();
        return items;

    }

    /**
     * Builds Evento objects for events whose info equals the number, walking backward from the
     * last row like getStoricoTC.
     */
    public ArrayList<Evento> getEvents(String nr) {
        SQLiteDatabase history = this.getWritableDatabase(PASS);
        String selectQuery = "SELECT * FROM " + TABLE_STORICO+ " WHERE "+ KEY_INFO_EVENTO +" ='"+sqlEscape(nr)+"'";
        Cursor cursor = history.rawQuery(selectQuery, null);
        ArrayList<Evento> e = new ArrayList<Evento>();
        if (cursor != null) {
            if (cursor.moveToLast()) {
                do {
                    int idcol = cursor.getColumnIndexOrThrow(KEY_EVENTID);
                    int tipocol = cursor.getColumnIndexOrThrow(KEY_TIPO_EVENTO);
                    int ora_evento = cursor.getColumnIndexOrThrow(KEY_DATAORA_EVENTO);
                    int causa_evento = cursor.getColumnIndexOrThrow(KEY_CAUSA_EVENTO);
                    int details_evento = cursor.getColumnIndexOrThrow(KEY_DETAILS);

                    Evento event = new Evento(
                            cursor.getInt(idcol),
                            cursor.getString(tipocol),
                            cursor.getString(ora_evento),
                            cursor.getString(causa_evento),
                            cursor.getString(details_evento));
                    e.add(event);
                }
                while(cursor.moveToPrevious());
            }
        }
        cursor.close();
        return e;
    }

    /**
     * Deletes every row of the notifications table.
     */
    public void deleteAllNotifications() {
        SQLiteDatabase delete_notifications = this.getWritableDatabase(PASS);
        ContentValues delet_notifications = new ContentValues();
        delete_notifications.delete(TABLE_NOTIFICHE, null, null);
    }

    /**
     * Wraps every notification in a NotificheRicevute, from the last row to the first; has_preview
     * is true only for a non-null, non-empty preview.
     */
    public  ArrayList<NotificheRicevute> getNotificheRicevute(){
        SQLiteDatabase get_notifiche = this.getWritableDatabase(PASS);
        String selectQuery = "SELECT * FROM " + TABLE_NOTIFICHE;
        Cursor cursor = get_notifiche.rawQuery(selectQuery, null);
        ArrayList<NotificheRicevute> notifiche = new ArrayList<NotificheRicevute>();
        if (cursor != null) {
            if (cursor.moveToLast()) {
                do {
                    Boolean has_preview = false;
                    NotificheRicevute ntf;
                    int idnotcol = cursor.getColumnIndexOrThrow(KEY_ID_NOTIFICA);
                    int datetonot = cursor.getColumnIndexOrThrow(KEY_TIMESTAMP);
                    int tocloudcol = cursor.getColumnIndexOrThrow(KEY_CLOUD_CODE_CP);
                    int typecol = cursor.getColumnIndexOrThrow(KEY_TYPE);
                    int subtypecol = cursor.getColumnIndexOrThrow(KEY_SUBTYPE);
                    int titlecol = cursor.getColumnIndexOrThrow(KEY_TITLE);
                    int bodycol = cursor.getColumnIndexOrThrow(KEY_BODY);
                    int alarmcol = cursor.getColumnIndexOrThrow(KEY_ALARMID);
                    int previewcol = cursor.getColumnIndexOrThrow(KEY_PREVIEW);


                    String preview = cursor.getString(previewcol);
                    if(preview != null && !preview.isEmpty())
                        has_preview =true;
                    // Argument order is id, cloud code, timestamp, title, body, alarm id, preview,
                    // type, subtype and flag; it differs from the column order, so the indexes
                    // must be matched by name.
                    ntf = new NotificheRicevute(
                            cursor.getInt(idnotcol),
                            cursor.getString(tocloudcol),
                            cursor.getString(datetonot),
                            cursor.getString(titlecol),
                            cursor.getString(bodycol),
                            cursor.getString(alarmcol),
                            cursor.getString(previewcol),
                            cursor.getString(typecol),
                            cursor.getString(subtypecol),
                            has_preview
                    );
                    notifiche.add(ntf);
                }
                while(cursor.moveToPrevious());
            }
        }
        cursor.close();
        return notifiche;
    }

    /**
     * Lists enabled camera apps that are installed on the device, marking the one whose package
     * equals the package stored for the phone number; rows come ordered by id descending and are
     * walked from the last, so the list ends up in ascending id order.
     */
    public  ArrayList<TVCCApp> getTVCCApps(Context c, String nr){
        SQLiteDatabase get_tvcc = this.getWritableDatabase(PASS);
        String selectQuery = "SELECT * FROM " + TABLE_TVCC_APPS + " WHERE " + KEY_TVCC_APP_ENABLED + " =" + 1 + " ORDER BY " + KEY_TVCC_APP_ID + " DESC";
        Cursor cursor = get_tvcc.rawQuery(selectQuery, null);
        Cursor sel_tvcc = get_tvcc.rawQuery("SELECT * FROM " + TABLE_IMPIANTO + " WHERE " + KEY_TEL + "='" + sqlEscape(nr) + "'",null);
        Boolean isSelected = false;
        ArrayList<TVCCApp> tvccapp = new ArrayList<TVCCApp>();
        if (cursor != null) {
            if (cursor.moveToLast()) {
                do {
                    TVCCApp app;
                    int idcol = cursor.getColumnIndexOrThrow(KEY_TVCC_APP_ID);
                    int apkcol = cursor.getColumnIndexOrThrow(KEY_TVCC_APK_NAME);
                    int appcol = cursor.getColumnIndexOrThrow(KEY_TVCC_APP_NAME);
                    int manufacturercol = cursor.getColumnIndexOrThrow(KEY_TVCC_APP_MANUFACTURER);
                    int desccol = cursor.getColumnIndexOrThrow(KEY_TVCC_APP_DESCRIPTION);
                    int enabledcol = cursor.getColumnIndexOrThrow(KEY_TVCC_APP_ENABLED);

                    if(sel_tvcc!=null){
                        // When several systems share the number, the last row of sel_tvcc supplies
                        // the package used for comparison.
                        if(sel_tvcc.moveToLast()){
                            int selectedcol = sel_tvcc.getColumnIndexOrThrow(KEY_TVCC_APK_NAME);
                            if(selectedcol!= -1) {
                                String selectedapp = sel_tvcc.getString(selectedcol);
                                if(selectedapp != null && selectedapp.equals(cursor.getString(apkcol)))
                                    isSelected = true;
                                else isSelected = false;
                            }
                            else isSelected = false;
                        }
                        else isSelected = false;
                    }
                    else isSelected = false;

                    // Apps whose package is not installed are left out, so the list can be shorter
                    // than the enabled rows.
                    if(packageExists(cursor.getString(apkcol), c)){
                        app = new TVCCApp(
                                cursor.getInt(idcol),
                                cursor.getString(apkcol),
                                cursor.getString(appcol),
                                cursor.getString(manufacturercol),
                                cursor.getString(desccol),
                                isSelected ? 1 : 0);
                        tvccapp.add(app);
                    }
                }
                while(cursor.moveToPrevious());
            }
        }
        sel_tvcc.close();
        cursor.close();
        return tvccapp;
    }

    /**
     * True when the package manager knows the package; only NameNotFoundException makes it false.
     */
    public boolean packageExists(String targetPackage, Context c){
        PackageManager pm= c.getPackageManager();
        try {
            pm.getPackageInfo(targetPackage,PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Adds a custom command for a system number, recording the type name under impianto.
     */
    public void insert_command_pers(String nr, String user, String comando, String nometc){
        SQLiteDatabase db = getWritableDatabase(PASS);
        ContentValues values = new ContentValues();
        values.put(KEY_TEL, nr);
        values.put(KEY_COMANDO_PERS, comando);
        values.put(KEY_NOME_PERS, user);
        values.put(KEY_MASCHERA_IMPIANTO, nometc);
        db.insert(TABLE_CUSTOM_COMANDI, null, values);
    }

    /**
     * Stores one text message with its sender number and time, read back newest-first by
     * getStoricoTC.
     */
    public void Insert_Storico(String nr, String ora, String messaggio){

        SQLiteDatabase instorico = this.getWritableDatabase(PASS);
        ContentValues historyScript = new ContentValues();

        historyScript.put(KEY_TELEFONO, nr);
        historyScript.put(KEY_MESSAGGIO, messaggio);
        historyScript.put(KEY_MESSAGGIO_ORA, ora);
        instorico.insert(TABLE_STORICO_CENTRALE, null, historyScript);
    }

    /**
     * True only when the first profile row's avviso_sms is 1; false with no profile row.
     */
    public boolean checkNoticeEnabled(){
        SQLiteDatabase user_db = getWritableDatabase(PASS);
        int enabled = 0;
        boolean act = false;
        Cursor cursor = user_db.rawQuery("SELECT * FROM " + TABLE_PROFILE , null);
        if(cursor != null){
            cursor.moveToFirst();
        }
        try{
            enabled = cursor.getInt(cursor.getColumnIndex("avviso_sms"));
            act = enabled == 1;
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }

        return act;
    }
    /**
     * Stores the sms notice flag as 1 or 0 on every profile row; errors are printed and not
     * rethrown.
     */
    public void Notice(boolean avviso_sms){
        SQLiteDatabase avviso_sms_table=this.getWritableDatabase(PASS);
        ContentValues avvisosms=new ContentValues();
        avvisosms.put(KEY_AVVISO_SMS, avviso_sms ? 1 : 0);
        try{
            avviso_sms_table.update(TABLE_PROFILE, avvisosms, null , null);}
        catch (Exception e){e.printStackTrace();}
    }
    /**
     * Stores the autostart flag as 1 or 0 on every profile row; errors are printed and not
     * rethrown.
     */
    public void notice_autostart(boolean autostart){
        SQLiteDatabase autostart_active = this.getWritableDatabase(PASS);
        ContentValues avvisoas = new ContentValues();
        avvisoas.put(KEY_AUTOSTART_FLAG, autostart ? 1 : 0);
        try{
            autostart_active.update(TABLE_PROFILE, avvisoas, null , null);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * True only when autostart is 1 in the first profile row.
     */
    public boolean checkNoticeAutostartEnabled(){
        SQLiteDatabase user_db = getWritableDatabase(PASS);
        int enabled = 0;
        boolean act = false;
        Cursor cursor = user_db.rawQuery("SELECT * FROM " + TABLE_PROFILE , null);
        if(cursor != null){
            cursor.moveToFirst();
        }
        try{
            enabled = cursor.getInt(cursor.getColumnIndex("autostart"));
            act = enabled == 1;
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }

        return act;
    }
    /**
     * True only when avviso_rubrica is 1 in the first profile row.
     */
    public boolean checkNoticeEnabledRub(){
        SQLiteDatabase user_db = getWritableDatabase(PASS);
        int enabled = 0;
        boolean act = false;
        Cursor cursor = user_db.rawQuery("SELECT * FROM " + TABLE_PROFILE , null);
        if(cursor != null){
            cursor.moveToFirst();
        }
        try{
        enabled = cursor.getInt(cursor.getColumnIndex("avviso_rubrica"));
        act = enabled == 1;
        cursor.close();
    }catch (Exception e){
        e.printStackTrace();
    }

        return act;
    }
    /**
     * Stores the contacts notice flag as 1 or 0 on every profile row.
     */
    public void NoticeRub(boolean avviso_rubrica){
        SQLiteDatabase avviso_rubrica_table=this.getWritableDatabase(PASS);
        ContentValues avvisorubrica=new ContentValues();
        avvisorubrica.put(KEY_AVVISO_RUBRICA, avviso_rubrica ? 1 : 0);
        try {
            avviso_rubrica_table.update(TABLE_PROFILE, avvisorubrica, null , null);}catch (Exception e){e.printStackTrace();}
    }

    /**
     * Returns n_contatti of the selected system's type, 0 when unknown; the version 14 type, for
     * example, gives 8.
     */
    public int N_contatti(){
        SQLiteDatabase nometc = getWritableDatabase(PASS);
        String tc = getTC();
        int cont=0;
        Cursor cursor = nometc.rawQuery(String.format("SELECT %s FROM %s WHERE %s = '%s'",
                KEY_NUM_CONTATTI, TABLE_TC, KEY_NOME_IMP, sqlEscape(tc)), null);
        if(cursor.moveToFirst()){
            cont = cursor.getInt(0);
        }
        cursor.close();
        return cont;
    }

    /**
     * Lists the names of all system types in the order the query returns them.
     */
    public List<String> getAllTC() {
        SQLiteDatabase tc = getWritableDatabase(PASS);
        String selectQuery = String.format("SELECT %s FROM %s", KEY_NOME_IMP, TABLE_TC);
        Cursor cursor = tc.rawQuery(selectQuery, null);
        List<String> ls = new ArrayList<String>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int tcname = cursor.getColumnIndexOrThrow(KEY_NOME_IMP);
                    ls.add(cursor.getString(tcname));
                }
                while (cursor.moveToNext());
            }
        }
        cursor.close();
        return ls;
    }



    /**
     * Builds "name§\nnumber" strings for every contact slot of a system number.
     */
    public List<String> getAllCon(String nr) {
        SQLiteDatabase nometc = getWritableDatabase(PASS);
        String selectQuery = String.format("SELECT * FROM %s WHERE %s = '%s'", TABLE_RUBRICA, KEY_TELEFONO, sqlEscape(nr));
        Cursor cursor = nometc.rawQuery(selectQuery, null);
        List<String> ls = new ArrayList<String>();
        if(cursor!=null){
            if(cursor.moveToFirst()){
                do{
                    int nome=cursor.getColumnIndexOrThrow(KEY_NUMERO_CONTATTO);
                    int number=cursor.getColumnIndexOrThrow(KEY_NUM);
                    ls.add(cursor.getString(nome)+ "§\n"+
                            cursor.getString(number));
                }
                while(cursor.moveToNext());
            }
        }
        cursor.close();
        return ls;
    }

    /**
     * Inserts or renames a contact slot, keyed by slot number and system number; slot 3 for "123"
     * inserts a row if none exists, otherwise it replaces the name in the existing one.
     */
    public void Insert_contatto(String nr, String nome, int number){
        SQLiteDatabase incontatto=this.getWritableDatabase(PASS);
        ContentValues rubrica=new ContentValues();

        // number is an int, so formatting it into the SQL needs no escaping, while nr is bound
        // through ?.
        String selectQuery = String.format("SELECT * FROM %s WHERE %s = '%s' AND %s = ?",
                TABLE_RUBRICA, KEY_NUM, number, KEY_TELEFONO);
        Cursor cursor = incontatto.rawQuery(selectQuery, new String[]{nr});
        if(cursor.getCount()== 0) {
            rubrica.put(KEY_TELEFONO, nr);
            rubrica.put(KEY_NUMERO_CONTATTO, nome);
            rubrica.put(KEY_NUM, number);
            incontatto.insert(TABLE_RUBRICA, null, rubrica);
        }
        else{
            rubrica.put(KEY_NUMERO_CONTATTO, nome);
            incontatto.update(TABLE_RUBRICA, rubrica, String.format("%s = '%s' AND %s = ?", KEY_NUM, number, KEY_TELEFONO), new String[]{nr});
        }
    }

    /**
     * Deletes the slot with that number for the selected system, whose number getNr supplies.
     */
    public void delete_contatto(int number){
        SQLiteDatabase delete_c = this.getWritableDatabase(PASS);
        delete_c.delete(TABLE_RUBRICA, String.format("%s = '%s' AND %s = ?", KEY_NUM, number, KEY_TELEFONO), new String[]{getNr()});
    }

    /**
     * Matches the row by tel, so the second argument has to be the system's phone number despite
     * its name.
     */
    public void insert_credito(String credito, String nome_imp){
        SQLiteDatabase incredito=this.getWritableDatabase(PASS);
        ContentValues valore_credito=new ContentValues();

            valore_credito.put(KEY_CREDITO, credito);
            incredito.update(TABLE_IMPIANTO, valore_credito, KEY_TEL + " = '" + sqlEscape(nome_imp) + "'", null);

    }

    /**
     * Returns the credit text for a phone number, or "" when the number is unknown.
     */
    public String getCredito(String tel_to_int_cred){
        SQLiteDatabase gcredito = this.getWritableDatabase(PASS);
        String credito = "";
        Cursor cursor = gcredito.rawQuery(String.format("SELECT %s FROM %s WHERE %s = '%s'",
                KEY_CREDITO, TABLE_IMPIANTO, KEY_TEL, sqlEscape(tel_to_int_cred)), null);
        if(cursor!=null){
            if (cursor.moveToFirst()){
                credito = cursor.getString(0);
            }
            cursor.close();
        }
        return credito;
    }

//FUNZIONE DISPONIBILITA' CLOUD

    public boolean isCloudEnabled(){
        // True when some system has a cloud code other than ''; rows with NULL make the != test
        // NULL and drop out, and any exception yields false.
        SQLiteDatabase check_cloud = this.getWritableDatabase(PASS);
        try{
        Cursor cursor = check_cloud.rawQuery(String.format("SELECT %s FROM %s WHERE %s != ''",KEY_CLOUD_CODE_CP, TABLE_IMPIANTO,KEY_CLOUD_CODE_CP), null);
        if(cursor!=null){
            if (cursor.moveToFirst()){
                String t = cursor.getString(0);
                return true;
            }
            else {
                cursor.close();
                return false;
            }
        }}catch (Exception e)
        {return false;
        }
        return false;
    }

    /**
     * Returns the lowercase hex MD5 of the string's default-charset bytes, 32 characters for 16
     * bytes, or "" on failure.
     */
    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Pads single digits with a leading zero: byte 0x05 gives "5", then "05".
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

}
