/*
 * Lets the user pick SMS or cloud as the starting mode for the active system. Each button writes
 * the choice to SQL: first mode 0 for SMS or 1 for cloud, with enabled mode 2 in both cases. It
 * then opens MenuProg or MenuProgCloud and finishes itself. Because back is disabled, the user can
 * only leave this screen by making a choice.
 */
package com.bravevik.linkcloud2.cloudinterface;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bravevik.linkcloud2.Menu.MenuProg;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.SQL;

public class ChangeMainMode extends AppCompatActivity {
             private static final String TAG = "MyFirebaseMsgService";
    static String name;
    static String pass;
    static String system;
    static String name_system;
    static String email;
    static String chiave;
    static boolean aggiunta_centrale;
    int app_mode;
    SharedPreferences sendMail;
    SharedPreferences.Editor editorSendMail;
    static String nr;
    private SharedPreferences noti;
    private SharedPreferences.Editor notiEditor;
    static boolean enable_finger;
    static boolean cloud_enabled;
    static boolean sms_enabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selection_managament);

        Button BSMS = (Button) findViewById(R.id.btnSMS);
        Button BCLOUD = (Button) findViewById(R.id.btnCloud);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_cloudlogin);
        setSupportActionBar(toolbar);
        // The title is set only when the layout provides this toolbar.
        if (toolbar != null)
            getSupportActionBar().setTitle(getString(R.string.choose_modality));

        BSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //aggiornamento modalità di default
                try{
                    // A database failure is only printed, and the menu still opens without the
                    // mode having been saved.
                    SQL sql= new SQL(ChangeMainMode.this);
                    String active_sys= sql.getActiveSystem();
                    sql.updateFirstAppMode(0,active_sys);
                    sql.updateEnabledAppMode(2,active_sys);
                    sql.close();
                }catch (Exception e){
                    e.printStackTrace();
                }

                Intent i= new Intent(getApplicationContext(),MenuProg.class);
                // Both flags are true whichever button is pressed; only the target activity
                // differs.
                i.putExtra("cloud_enabled",true);
                i.putExtra("sms_enabled",true);
                startActivity(i);
                // finish removes this screen from the back stack, so pressing back in the menu
                // does not return here.
                finish();
            }
        });

        BCLOUD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //aggiornamento modalità di default
                try{
                    // This follows the same steps as the SMS button, with first mode 1 and the
                    // cloud menu as the target.
                    SQL sql= new SQL(ChangeMainMode.this);
                    String active_sys= sql.getActiveSystem();
                    sql.updateFirstAppMode(1,active_sys);
                    sql.updateEnabledAppMode(2,active_sys);
                    sql.close();
                }catch (Exception e){
                    e.printStackTrace();
                }

                Intent i= new Intent(getApplicationContext(),MenuProgCloud.class);
                i.putExtra("cloud_enabled",true);
                i.putExtra("sms_enabled",true);
                startActivity(i);
                finish();
            }
        });
    }

    // tasto indietro disabilitato
    @Override
    public void onBackPressed() {
    }
}
