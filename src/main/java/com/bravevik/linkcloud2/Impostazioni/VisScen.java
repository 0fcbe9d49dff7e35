/*
 * Builds a settings screen with one toggle button per scenario and saves whether each scenario is
 * visible as a boolean in the "visibleScen" preferences. onCreate first loads the translated
 * scenario names, then reads the scenario count and the nr suffix from SQL. For each scenario
 * index it builds two preference keys: one ending in " V " + nr for the visibility flag and one
 * ending in " CUSTOM " + nr for a custom label. A button's colour shows the flag, light blue for
 * visible and grey for hidden, and each click flips both the colour and the stored flag. Nothing
 * is written for a scenario until its button is clicked for the first time.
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

public class VisScen extends AppCompatActivity {

    Toolbar toolbar;
    /**
     * Scenario count from SQL.hasScenariTC; the loop builds exactly this many rows, and none when
     * the count is zero or negative.
     */
    private int nscen;
    /**
     * Static, so every instance shares it; popolaArray refills it on each onCreate, so the names
     * follow the current locale. The key-building loop reads only indices 0 to 3.
     */
    private static final String[] SCEN_x = new String[5];
    /**
     * Suffix added to every preference key, so each nr value keeps its own visibility flags and
     * labels.
     */
    private String nr;
    private SharedPreferences.Editor editorVisScen;
    private SharedPreferences visibleScen;

    // popola SCEN_x con le stringhe tradotte per i nomi degli scenari
    private void popolaArray(){
        SCEN_x[0] = getString(R.string.lights_scenario);
        SCEN_x[1] = getString(R.string.irrigazione_scenario);
        SCEN_x[2] = getString(R.string.blinds_on_scenario);
        SCEN_x[3] = getString(R.string.blinds_of_scenario);
        SCEN_x[4]= getString(R.string.sx_scenario);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vis_prog);
        popolaArray();
        // The layout code reads flags through this file, and every click listener writes through
        // the one editor kept in the field.
        visibleScen = getSharedPreferences("visibleScen", MODE_PRIVATE);
        editorVisScen = visibleScen.edit();

        // recupera il numero di scenari
        SQL dbhelper = new SQL(getApplicationContext());
        nscen = dbhelper.hasScenariTC();
        nr = dbhelper.getNr();
        // The helper is closed right after its two reads; the rest of this activity uses only
        // preferences.
        dbhelper.close();

        toolbar = findViewById(R.id.toolbar_visProg);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.settings_visProg));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // The back arrow opens the settings activity explicitly and finishes this one, instead of
        // returning through the back stack.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ImpostazioniActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // crea TableRow e Button dinamicamente
        final TableLayout layout = findViewById(R.id.btns_visProg);
        boolean first = true;

        // Scenarios are numbered from 1, and each one gets its own row holding a single button.
        for(int r = 1; r <= nscen; r++) {

            TableRow row = new TableRow(this);
            TableLayout.LayoutParams trParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams
                    .MATCH_PARENT, 1.0f);
            row.setLayoutParams(trParams);
            layout.addView(row);

            if (first && r == 1) {
                first = false;
            }

            // tag su SharedPreference scenario visibile
            final String verScenari;
            String key_scenario;
            // Example with nr "2": r = 2 gives SCEN_x[1] + " V 2" and SCEN_x[1] + " CUSTOM 2". r =
            // 6 gives the sx_scenario text + " 6 V 2" and + " 6 CUSTOM 2", so from the fifth
            // scenario on all keys share one base name and differ only by number.
            if (r < 5) {
                verScenari = SCEN_x[r-1] + " V " + nr;
                key_scenario = SCEN_x[r-1] + " CUSTOM " + nr;
            } else {
                verScenari = getString(R.string.sx_scenario) + " " + String.valueOf(r) + " V " + nr;
                key_scenario = getString(R.string.sx_scenario) + " " + String.valueOf(r) + " CUSTOM " + nr;
            }
            // The label defaults to the custom-label key itself and is replaced by the stored
            // custom name when one exists.
            String label = key_scenario;
            if (visibleScen.contains(key_scenario)) {
                label = visibleScen.getString(key_scenario, "");
            }

            // Only scenarios with a saved flag take their colour from it; getBoolean's default of
            // true is not reached, because contains was checked first.
            if (visibleScen.contains(verScenari)) { // visibilità dello scenario già salvata

                final FButton button = new FButton(this);

                boolean on = visibleScen.getBoolean(verScenari, true);

                // colore FButton dipende da stato (on/off)
                button.setButtonColor(Color.parseColor(on ? "#81d4fa" : "#bdbdbd"));
                button.setShadowColor(Color.parseColor(on ? "#01579b" : "#757575"));

                button.setShadowEnabled(true);
                button.setShadowHeight(10);

                button.setCornerRadius(8);

                // With no custom name, label equals key_scenario; that key is absent, so the text
                // falls back to the key without " CUSTOM " + nr, which is the base name. A custom
                // name that is not part of the key goes on the first line, with the base name on a
                // second line.
                if (key_scenario.contains(label)) {
                    button.setText(visibleScen.getString(label, label.replace(" CUSTOM " + nr, "")));
                } else {
                    String key_scenario3 = key_scenario.replace(" CUSTOM " + nr, "");
                    button.setText(visibleScen.getString(label, label.replace(" CUSTOM " + nr, ""))
                            + "\n" + key_scenario3);
                }

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button's colour is the listener's only record of state. Masking with
                        // 0xFFFFFF drops the alpha, so opaque 0xFF81D4FA formats as "#81D4FA".
                        // Light blue means visible, so the click saves false and turns the button
                        // grey; any other colour saves true and turns it light blue.
                        String color = String.format("#%06X", 0xFFFFFF & button.
                                getButtonColor());

                        editorVisScen.putBoolean(verScenari, !color.toUpperCase().equals("#81D4FA"));
                        // apply writes in the background; the saved flag is read back the next
                        // time this screen is built.
                        editorVisScen.apply();
                        button.setButtonColor(Color.parseColor(color.toUpperCase().equals("#81D4FA") ? "#BDBDBD" :
                                "#81D4FA"));
                    }
                });

                TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
                        TableRow.LayoutParams.FILL_PARENT, 1f);
                params.setMargins(5, 5, 5, 5);
                row.addView(button, params);

            } else { // visibilità dello scenario non ancora salvata

                // A scenario with no saved flag starts light blue, as visible, so its first click
                // stores false.
                final FButton button = new FButton(this);

                        button.setButtonColor(Color.parseColor("#81d4fa"));
                        button.setShadowColor(Color.parseColor("#01579b"));

                        button.setShadowEnabled(true);
                        button.setShadowHeight(8);

                        button.setCornerRadius(5);

                        if (key_scenario.contains(label)) {
                            button.setText(visibleScen.getString(label, label.replace(" CUSTOM " + nr, "")));
                        } else {
                            String key_scenario3 = key_scenario.replace(" CUSTOM " + nr, "");
                            button.setText(visibleScen.getString(label, label.replace(" CUSTOM " + nr, ""))
                                    + "\n" + key_scenario3);
                        }

                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String color = String.format("#%06X", 0xFFFFFF & button.
                                        getButtonColor());

                                editorVisScen.putBoolean(verScenari, !color.toUpperCase().equals("#81D4FA"));
                                editorVisScen.apply();
                                button.setButtonColor(Color.parseColor(color.toUpperCase().equals("#81D4FA") ? "#BDBDBD" :
                                        "#81D4FA"));
                            }
                        });

                        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
                                TableRow.LayoutParams.FILL_PARENT, 1f);
                        params.setMargins(5, 5, 5, 5);
                        row.addView(button, params);
                    }
                }

    }
}
