/*
 * Shows one toggle button for each output of the current nr and lets the user mark each one as
 * visible or hidden. onCreate reads nr and its details from SQL, takes the output count from
 * dettagli[2], and then fills the TableLayout with FButtons, two per row. Each button's state is
 * stored in the "visibleDom" preferences as a boolean under "<output label> i V nr". Its text can
 * come from a custom name stored under "<output label> i CUSTOM nr". A click flips the stored
 * boolean and the button colour together, and the toolbar back arrow returns to
 * ImpostazioniActivity.
 */
package com.bravevik.linkcloud2.Impostazioni;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.SQL;

import info.hoang8f.widget.FButton;

public class VisDom extends AppCompatActivity {

    /**
     * Holds, for each output and each nr, the visibility flag and the optional custom name. The
     * single editor below is shared by every button listener.
     */
    private SharedPreferences visibleDom;
    private SharedPreferences.Editor editorVisDom;

    /**
     * Number of output buttons to build, parsed from dettagli[2].
     */
    private int ndom;
    private String nr;
    private String[] dettagli;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vis_prog);

        visibleDom = getSharedPreferences("visibleDom", MODE_PRIVATE);
        editorVisDom = visibleDom.edit();

        SQL sql = new SQL(getApplicationContext());
        nr = sql.getNr();
        // The SQL helper is closed right after these reads, so everything later works only on nr
        // and dettagli.
        dettagli = sql.getDetailsTC(nr);
        sql.close();

        // Integer.valueOf throws NumberFormatException if dettagli[2] is not a whole number, which
        // stops onCreate.
        ndom = Integer.valueOf(dettagli[2]);

        toolbar = findViewById(R.id.toolbar_visProg);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.settings_visProg));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns by starting the settings activity and finishing this one, so this screen
                // does not stay on the back stack.
                Intent i = new Intent(getApplicationContext(), ImpostazioniActivity.class);
                startActivity(i);
                finish();
            }
        });

        final TableLayout t = findViewById(R.id.btns_visProg);
        int i = 1;
        boolean first = true;
        // Each row holds two buttons and there are (ndom+1)/2 rows; with an odd count the last row
        // holds one. For example, ndom=5 gives rows {1,2}, {3,4} and {5}.
        for (int righe = 1 ; righe <= (ndom+1)/2 ; righe++){
            TableRow row = new TableRow(this);
            row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.MATCH_PARENT,1));
            t.addView(row);

            // 2*(righe-1)+j is the zero-based index of the button, and the loop stops once it
            // reaches ndom.
            for (int j = 0 ; j<2 && 2*(righe-1)+j < ndom ; j++){
                // Only the very first button keeps i=1. Every later one increments first, so
                // numbering runs 1..ndom with no gaps.
                if ((righe==1) && (first==true)){
                    first=false;
                }
                else{
                    i=i+1;
                }
                // Both keys end in nr, so each nr keeps its own settings. For example, i=3 and nr
                // "7" give "<output label> 3 V 7" and "<output label> 3 CUSTOM 7".
                final String key = getString(R.string.output)+" "+String.valueOf(i)+" V "+nr;
                final String keyCustom = getString(R.string.output)+" "+String.valueOf(i)+" CUSTOM "+nr;
                String name;
                if (visibleDom.contains(keyCustom)){
                    name = visibleDom.getString(keyCustom, "");
                }
                else{
                    // With no custom name saved, name equals keyCustom, which makes the contains
                    // test below true.
                    name = keyCustom;
                }
                // A saved flag picks the style: blue with a dark-blue shadow when true, grey with
                // a dark-grey shadow when false.
                if (visibleDom.contains(key)){
                    final FButton button = new FButton(this);
                    Boolean visible = visibleDom.getBoolean(key,true);
                    String colore = visible? "#81d4fa" : "#bdbdbd";
                    String colorebordo = visible? "#01579b" : "#757575";
                    button.setButtonColor(Color.parseColor(colore));
                    button.setShadowColor(Color.parseColor(colorebordo));
                    button.setShadowEnabled(true);
                    button.setShadowHeight(10);
                    button.setCornerRadius(8);
                    // True when no custom name exists: the lookup of keyCustom misses, and its
                    // default strips " CUSTOM nr", so the text is just "<output label> i". A
                    // custom name that is not part of keyCustom goes to the else branch, which
                    // shows it above "<output label> i".
                    if (keyCustom.contains(name)){
                        button.setText(visibleDom.getString(name,name.replace(" CUSTOM "+nr,"")));
                    }
                    else{
                        String keyR = keyCustom.replace(" CUSTOM "+nr,"");
                        button.setText(visibleDom.getString(name,name.replace(" CUSTOM "+nr,""))+"\n"+keyR);
                    }
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The state is read back from the fill colour, with the mask dropping
                            // alpha, so parseColor("#81d4fa") formats as "#81D4FA". A blue button
                            // stores false and turns grey, and any other colour stores true and
                            // turns blue. Only the fill changes; the shadow keeps its build-time
                            // colour.
                            String colore = String.format("#%06X", 0xFFFFFF & button.getButtonColor());
                            editorVisDom.putBoolean(key, !(colore.toUpperCase().equals("#81D4FA")));
                            editorVisDom.apply();
                            colore = colore.toUpperCase().equals("#81D4FA") ? "#BDBDBD" : "#81D4FA";
                            button.setButtonColor(Color.parseColor(colore));
                        }
                    });

                    TableRow.LayoutParams params = new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.MATCH_PARENT,1);
                    params.setMargins(5,5,5,5);
                    row.addView(button, params);
                }
                else {
                    // No flag is saved yet for this output, so the button is drawn as visible with
                    // a smaller shadow and corners. Its first click stores false under key.
                    final FButton button = new FButton(this);
                    button.setButtonColor(Color.parseColor("#81d4fa"));
                    button.setShadowColor(Color.parseColor("#01579b"));
                    button.setShadowEnabled(true);
                    button.setShadowHeight(8);
                    button.setCornerRadius(5);
                    if (keyCustom.contains(name)){
                        button.setText(visibleDom.getString(name,name.replace(" CUSTOM "+nr,"")));
                    }
                    else{
                        String keyR = keyCustom.replace(" CUSTOM "+nr,"");
                        button.setText(visibleDom.getString(name,name.replace(" CUSTOM "+nr,""))+"\n"+keyR);
                    }
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String colore = String.format("#%06X", 0xFFFFFF & button.getButtonColor());
                            editorVisDom.putBoolean(key, !(colore.toUpperCase().equals("#81D4FA")));
                            editorVisDom.apply();
                            colore = colore.toUpperCase().equals("#81D4FA") ? "#BDBDBD" : "#81D4FA";
                            button.setButtonColor(Color.parseColor(colore));
                        }
                    });

                    TableRow.LayoutParams params = new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.MATCH_PARENT,1);
                    params.setMargins(5,5,5,5);
                    row.addView(button, params);
                }


            }
        }

    }
}
