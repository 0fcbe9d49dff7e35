/*
 * Shows one toggle button for each area of the current nr so each area can be set visible or
 * hidden. onCreate reads nr, its details and the string imp from SQL, and takes the area count
 * from dettagli[0]. It then builds nprog/2 full rows of two FButtons, plus one extra single-button
 * row when imp contains "Link 8" or "Link 5". Each button keeps a boolean in the "visibleProg"
 * preferences under "<area label> i V nr". A custom name may be stored under "<area label> i
 * CUSTOM nr". A click inverts the stored flag and swaps the colour between blue and grey, and the
 * back arrow goes to ImpostazioniActivity.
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

public class VisProg extends AppCompatActivity {

    /**
     * Stores the per-area visibility flags and custom names. Every button listener writes through
     * the single editor created in onCreate.
     */
    private SharedPreferences visibleProg;
    private SharedPreferences.Editor editorVisProg;

    /**
     * Area count from dettagli[0]; it sets the number of full rows as nprog/2.
     */
    private int nprog;
    private String nr;
    private String[] dettagli;
    /**
     * Text from sql.getTC(); it is only checked for "Link 8" or "Link 5" to decide on the extra
     * button.
     */
    private String imp;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vis_prog);

        visibleProg = getSharedPreferences("visibleProg", MODE_PRIVATE);
        editorVisProg = visibleProg.edit();

        SQL sql = new SQL(getApplicationContext());
        nr = sql.getNr();
        dettagli = sql.getDetailsTC(nr);
        imp = sql.getTC();
        // The SQL helper is closed once nr, dettagli and imp are read, and it is not used
        // afterwards.
        sql.close();

        // Integer.valueOf throws NumberFormatException if dettagli[0] is not numeric.
        nprog = Integer.valueOf(dettagli[0]);

        toolbar = findViewById(R.id.toolbar_visProg);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.settings_visProg));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the settings activity and finishes this one, so back navigation does not
                // come back here.
                Intent i = new Intent(getApplicationContext(), ImpostazioniActivity.class);
                startActivity(i);
                finish();
            }
        });

        final TableLayout t = findViewById(R.id.btns_visProg);
        int i=1;
        boolean first = true;
        // Integer division rounds the row count down. nprog=6 gives 3 rows for areas 1..6, while
        // nprog=5 gives 2 rows for areas 1..4, and area 5 then exists only if the extra row below
        // is built.
        for (int righe=1 ; righe <= (nprog/2) ; righe++){
            TableRow row = new TableRow(this);
            row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.MATCH_PARENT,1));
            t.addView(row);

            // Every full row always gets exactly two buttons, since there is no upper check
            // against nprog here.
            for (int j = 0 ; j<2 ; j++){
                // Only the first button of the first row keeps i=1; every later one increments i
                // first, so the numbers run without gaps.
                if ((righe==1) && (first)){
                    first=false;
                }
                else{
                    i=i+1;
                }
                // The nr suffix gives each nr its own settings. Area 4 with nr "2" uses "<area
                // label> 4 V 2" and "<area label> 4 CUSTOM 2".
                final String key = getString(R.string.area)+" "+String.valueOf(i)+" V "+nr;
                final String keyCustom = getString(R.string.area)+" "+String.valueOf(i)+" CUSTOM "+nr;
                // Left as keyCustom when no custom name is saved, so the label lookup below misses
                // and shows "<area label> i".
                String name = keyCustom;
                if (visibleProg.contains(keyCustom)){
                    name = visibleProg.getString(keyCustom, "");
                }
                // A saved flag sets the style: blue with a dark-blue shadow when true, grey with a
                // dark-grey shadow when false.
                if (visibleProg.contains(key)){
                    final FButton button = new FButton(this);
                    Boolean visible = visibleProg.getBoolean(key,true);
                    String colore = visible? "#81d4fa" : "#bdbdbd";
                    String colorebordo = visible? "#01579b" : "#757575";
                    button.setButtonColor(Color.parseColor(colore));
                    button.setShadowColor(Color.parseColor(colorebordo));
                    button.setShadowEnabled(true);
                    button.setShadowHeight(10);
                    button.setCornerRadius(8);
                    // True without a custom name, giving just "<area label> i" as text. A custom
                    // name not contained in keyCustom takes the else branch and is shown above
                    // "<area label> i".
                    if (keyCustom.contains(name)){
                        button.setText(visibleProg.getString(name,name.replace(" CUSTOM "+nr,"")));
                    }
                    else{
                        String keyR = keyCustom.replace(" CUSTOM "+nr,"");
                        button.setText(visibleProg.getString(name,name.replace(" CUSTOM "+nr,""))+"\n"+keyR);
                    }
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The state is derived from the fill colour, with the mask removing
                            // alpha so the blue formats as "#81D4FA". Blue counts as visible, so
                            // the click saves false and paints grey; any other colour saves true
                            // and paints blue. The shadow keeps its original colour.
                            String colore = String.format("#%06X", 0xFFFFFF & button.getButtonColor());
                            editorVisProg.putBoolean(key, !(colore.toUpperCase().equals("#81D4FA")));
                            editorVisProg.apply();
                            colore = colore.toUpperCase().equals("#81D4FA") ? "#BDBDBD" : "#81D4FA";
                            button.setButtonColor(Color.parseColor(colore));
                        }
                    });

                    TableRow.LayoutParams params = new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.MATCH_PARENT,1);
                    params.setMargins(5,5,5,5);
                    row.addView(button, params);
                }
                else {
                    // No flag is saved for this area yet, so it is shown as visible with a smaller
                    // shadow and corners. The first click saves false.
                    final FButton button = new FButton(this);
                    button.setButtonColor(Color.parseColor("#81d4fa"));
                    button.setShadowColor(Color.parseColor("#01579b"));
                    button.setShadowEnabled(true);
                    button.setShadowHeight(8);
                    button.setCornerRadius(5);
                    if (keyCustom.contains(name)){
                        button.setText(visibleProg.getString(name,name.replace(" CUSTOM "+nr,"")));
                    }
                    else{
                        String keyR = keyCustom.replace(" CUSTOM "+nr,"");
                        button.setText(visibleProg.getString(name,name.replace(" CUSTOM "+nr,""))+"\n"+keyR);
                    }
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String colore = String.format("#%06X", 0xFFFFFF & button.getButtonColor());
                            editorVisProg.putBoolean(key, !(colore.toUpperCase().equals("#81D4FA")));
                            editorVisProg.apply();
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

        // Builds one more row holding a single button that uses the next number after the loop.
        // With nprog=5 that is area 5. With nprog 0 or 1 the loop builds nothing and i goes from 1
        // to 2, so the extra button is area 2.
        if (imp.contains("Link 8") || imp.contains("Link 5")){
            TableRow row = new TableRow(this);
            row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.MATCH_PARENT,1));
            t.addView(row);

            // The loop leaves i at the last area it built, so this increment gives the next area
            // number.
            i=i+1;
            final String key = getString(R.string.area)+" "+String.valueOf(i)+" V "+nr;
            final String keyCustom = getString(R.string.area)+" "+String.valueOf(i)+" CUSTOM "+nr;
            // Same label rules as in the loop: the fallback to keyCustom shows "<area label> i",
            // and a custom name gets "<area label> i" on a second line.
            String name = keyCustom;
            if (visibleProg.contains(keyCustom)){
                name = visibleProg.getString(keyCustom, "");
            }
            // As in the loop, a saved true flag draws blue and a saved false flag draws grey.
            if (visibleProg.contains(key)){
                final FButton button = new FButton(this);
                Boolean visible = visibleProg.getBoolean(key,true);
                String colore = visible? "#81d4fa" : "#bdbdbd";
                String colorebordo = visible? "#01579b" : "#757575";
                button.setButtonColor(Color.parseColor(colore));
                button.setShadowColor(Color.parseColor(colorebordo));
                button.setShadowEnabled(true);
                button.setShadowHeight(10);
                button.setCornerRadius(8);
                if (keyCustom.contains(name)){
                    button.setText(visibleProg.getString(name,name.replace(" CUSTOM "+nr,"")));
                }
                else{
                    String keyR = keyCustom.replace(" CUSTOM "+nr,"");
                    button.setText(visibleProg.getString(name,name.replace(" CUSTOM "+nr,""))+"\n"+keyR);
                }
                // Toggles exactly as in the loop: a blue fill saves false and turns grey, and any
                // other fill saves true and turns blue.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String colore = String.format("#%06X", 0xFFFFFF & button.getButtonColor());
                        editorVisProg.putBoolean(key, !(colore.toUpperCase().equals("#81D4FA")));
                        editorVisProg.apply();
                        colore = colore.toUpperCase().equals("#81D4FA") ? "#BDBDBD" : "#81D4FA";
                        button.setButtonColor(Color.parseColor(colore));
                    }
                });

                TableRow.LayoutParams params = new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.MATCH_PARENT,1);
                params.setMargins(5,5,5,5);
                // As the only child of its row with weight 1, this button spans the whole row
                // width.
                row.addView(button, params);
            }
            else {
                // With no saved flag the extra button starts blue as visible, and its first click
                // stores false.
                final FButton button = new FButton(this);
                button.setButtonColor(Color.parseColor("#81d4fa"));
                button.setShadowColor(Color.parseColor("#01579b"));
                button.setShadowEnabled(true);
                button.setShadowHeight(8);
                button.setCornerRadius(5);
                if (keyCustom.contains(name)){
                    button.setText(visibleProg.getString(name,name.replace(" CUSTOM "+nr,"")));
                }
                else{
                    String keyR = keyCustom.replace(" CUSTOM "+nr,"");
                    button.setText(visibleProg.getString(name,name.replace(" CUSTOM "+nr,""))+"\n"+keyR);
                }
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String colore = String.format("#%06X", 0xFFFFFF & button.getButtonColor());
                        editorVisProg.putBoolean(key, !(colore.toUpperCase().equals("#81D4FA")));
                        editorVisProg.apply();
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
