package com.bravevik.linkcloud2.Registrazione;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bravevik.linkcloud2.Login.Accesso;
import com.bravevik.linkcloud2.Menu.MenuProg;
import com.bravevik.linkcloud2.SQL;
import com.bravevik.linkcloud2.Security.StrongAES;
import com.bravevik.linkcloud2.cloudinterface.MenuProgCloud;

/**
 * Last registration step, started by InfoCentrale or CloudRegistration. On a first registration it
 * stores the fixed data a new install needs and the user; then the new system, selected. It opens
 * Accesso after a first registration, or the new system's main menu when a system was added.
 */
public class GestionePredefinita extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        boolean aggiunta_centrale = extras.getBoolean("aggiunta_centrale");
        boolean sms_enabled = extras.getBoolean("sms_enabled");
        boolean cloud_enabled = extras.getBoolean("cloud_enabled");
        String name_system = extras.getString("name_system");

        SQL db = new SQL(this);
        if (!aggiunta_centrale) {
            // SQL.onCreate leaves the fixed tables empty; on an upgraded install onUpgrade has filled them.
            if (db.getAllTC().isEmpty())
                inserisciDatiIniziali(db);
            // pass is already the salted SHA-512 of the password (Registrazione)
            db.insert_profile(extras.getString("name"), extras.getString("email"), extras.getString("pass"),
                    extras.getBoolean("finger") ? 1 : 0, null, 0, null, 0);
        }

        // selected_app_mode: 0 SMS only, 1 cloud only, 2 both; first_app_mode: 0 SMS menu, 1 cloud menu
        int selected_app_mode = cloud_enabled ? (sms_enabled ? 2 : 1) : 0;
        int first_app_mode = sms_enabled ? 0 : 1;
        // Keys are stored as SQL.updateCode and SQL.updateCloudPwd store them: {cipher text, key, iv}
        String[] chiave = new StrongAES(this).Cipher(true, extras.getString("chiave").trim());
        String[] pwd_cloud = cloud_enabled ? new StrongAES(this).CipherCloud(true, extras.getString("password_cloud").trim()) : new String[3];
        // stored without the "+", as the settings store a changed number; the SMS screens add it
        db.insert_impianto(name_system, extras.getString("nr").replace("+", ""), chiave[0], extras.getString("system"),
                null, 1, null, null, null, chiave[1], chiave[2], 0, 0, null, null, null,
                cloud_enabled ? extras.getString("cloud_code") : null,
                cloud_enabled ? extras.getString("username_cloud") : null,
                pwd_cloud[0], pwd_cloud[2], pwd_cloud[1], selected_app_mode, first_app_mode,
                cloud_enabled ? extras.getString("cloud_perms") : null);
        db.Selected(name_system);
        db.close();

        Class<?> next = !aggiunta_centrale ? Accesso.class
                : first_app_mode == 0 ? MenuProg.class : MenuProgCloud.class;
        startActivity(new Intent(this, next));
        finish();
    }

    /**
     * The rows onUpgrade writes on an upgraded install: the panel types, the SMS templates (the
     * placeholders are those SMSender fills) and the CCTV apps.
     */
    private void inserisciDatiIniziali(SQL db) {
        // type, programs, inputs, outputs; input numbers of mains, battery, 24h, failure, key,
        // 24h peripherals, sensor battery, sensor life, lock (-1 = none); scenarios, contacts, app mode, fog
        db.insert_tc("Domotec", 8, 46, 40, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0);
        db.insert_tc("SuperLink2_120", 8, 128, 120, 9, 10, 11, 12, 13, 14, 15, 16, -1, 5, 16, 2, 0);
        db.insert_tc("LinkFOG", 2, 43, 3, 5, 6, 7, 8, 9, -1, 10, 11, -1, 0, 8, 2, 1);
        db.insert_tc("superlink3_120", 8, 128, 128, 241, 242, 243, 244, 245, 246, 247, 248, -1, 16, 16, 2, 1);
        db.insert_tc("superlink3_240", 16, 240, 128, 241, 242, 243, 244, 245, 246, 247, 248, -1, 16, 16, 2, 1);
        db.insert_tc("superlink3_240p", 32, 240, 240, 241, 242, 243, 244, 245, 246, 247, 248, -1, 32, 16, 2, 1);
        db.insert_tc("link90", 4, 80, 64, 241, 242, 243, 244, 245, 246, 247, 248, -1, 8, 16, 2, 1);
        db.insert_tc("link50", 2, 48, 8, 241, 242, 243, 244, 245, 246, 247, 248, -1, 4, 16, 2, 1);
        db.insert_tc("compact_g", 2, 16, 2, -1, -1, 17, -1, -1, -1, -1, -1, 18, 0, -1, 0, 0);
        db.insert_tc("compact2", 2, 32, 2, 5, 6, 7, 8, 2, -1, 10, 11, -1, 0, 8, 0, 0);
        // Types onUpgrade does not insert. Link 5's inputs are onUpgrade's; MenuIng names inputs
        // 9-16 of SuperLink, Link 8 and Link 80, 4-5 of Combinatore 26G and 6-8 of Combinatore 35G;
        // VisProg adds one program after the pairs of Link 5 and Link 8; combinators and Pers
        // have no programs (-1).
        db.insert_tc("Link 5", 3, 43, 3, 5, 6, 7, 8, 9, -1, 10, 11, -1, 0, 8, 2, 0);
        db.insert_tc("Link 8", 3, 48, 8, 9, 10, 11, 12, 13, 14, 15, 16, -1, 0, 8, 2, 0);
        db.insert_tc("Link 80", 8, 80, 16, 9, 10, 11, 12, 13, 14, 15, 16, -1, 0, 16, 2, 0);
        db.insert_tc("SuperLink", 8, 128, 32, 9, 10, 11, 12, 13, 14, 15, 16, -1, 5, 16, 2, 0);
        db.insert_tc("Combinatore 26G", -1, 6, 2, 4, -1, -1, -1, -1, -1, -1, -1, 5, 0, 8, 0, 0);
        db.insert_tc("Combinatore 35G", -1, 8, 3, 6, 7, -1, -1, -1, -1, -1, -1, 8, 0, 8, 0, 0);
        db.insert_tc("Pers", -1, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0);

        db.insert_comando("AbInst", "COD.ABINST");
        db.insert_comando("Domotec", "CC COMANDO_COD");
        db.insert_comando("SparoNebbiogeno", "COD.FOG");
        db.insert_comando("Reset", "COD.RESTART SISTEMA");
        db.insert_comando("CompactProg", "COD.PNLL");
        db.insert_comando("CompactStato", "COD.STATO");
        db.insert_comando("CompactCredito", "COD.C");
        db.insert_comando("CompactRubricaReq", "COD.RIN.");
        db.insert_comando("CompactSetReq", "COD.?.");
        db.insert_comando("CompactZonSetReq", "COD.ZNN");
        db.insert_comando("CompactPwdSet", "COD.PAS.XXXXXXX,XXXXXXX,");
        db.insert_comando("CompactVarSet", "COD.IMP.XXXXXXX");
        db.insert_comando("CompactTmpSet", "COD.TMP.AAA,BBB,CCC,DDD,EEE");
        db.insert_comando("ModCodChiave", "COD.KNN.XXXXXXX");
        db.insert_comando("EliminaVoceRubrica", "COD.NBB.X");
        db.insert_comando("RichiediVoceRubrica", "COD.NBB.?");
        db.insert_comando("ProgVarieCompact2", "COD.PSET.BBBBBBBBB");
        db.insert_comando("ProgTempiCompact2", "COD.TSET.AAA,BBB");
        db.insert_comando("ProgGestoreCompact2", "COD.W.GGGGGGGGGGGGG");
        db.insert_comando("TestiRitardoCompact2", "COD.TAN.RXXX.TTTTTTTTTTTTTTT");
        db.insert_comando("TestiRitardoCompact2ZB", "COD.TBN.RXXX.TTTTTTTTTTTTTTT");
        db.insert_comando("TestiRitardoCompact2ZF", "COD.TNN.RXXX.TTTTTTTTTTTTTTT");
        db.insert_comando("GarageCompact2", "COD.GAR");
        // Templates onUpgrade does not insert, in the forms of the ones above
        db.insert_comando("Programmi", "COD.PNNN.LL");
        db.insert_comando("AllProgrammi", "COD.P.");
        db.insert_comando("StatoProgrammi", "COD.STATO");
        db.insert_comando("Ingressi", "COD.INNN.C");
        db.insert_comando("Uscite", "COD.UNNN.C");
        db.insert_comando("Scenario", "COD.SNN.A");
        db.insert_comando("StoricoCentrale", "COD.STORICO.CC.NN");
        db.insert_comando("CambioNumero", "COD.NCC.TTTTTTTTTT");
        db.insert_comando("DataOraScadenza", "COD.HHHH.DDMMAA.DDMMAA");

        db.insert_tvcc_provision();
        db.insert_tvcc_dahua();
        db.insert_tvcc_hikvision();
        db.insert_tvcc_hyundai();
        db.insert_tvcc_videostar();
        db.insert_tvcc_various_new();
    }
}
