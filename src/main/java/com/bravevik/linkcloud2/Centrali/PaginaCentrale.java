package com.bravevik.linkcloud2.Centrali;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.Registrazione.InfoCentrale;

/**
 * What the panel-model pages of SelezioneCentrale share: the page shows the model and its select
 * button starts InfoCentrale with the data SelezioneCentrale received, the model's type name
 * (as tipi_centrale names it) and its app mode (0 = SMS only, 2 = SMS and cloud).
 */
public abstract class PaginaCentrale extends Fragment {

    private final String system;
    private final int app_mode;

    PaginaCentrale(String system, int app_mode) {
        this.system = system;
        this.app_mode = app_mode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pagina_centrale, container, false);
        ((TextView) view.findViewById(R.id.nome_centrale)).setText(system);
        view.findViewById(R.id.select_SP).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SelezioneCentrale's fields are package-private, so its intent is read here.
                Intent dati = requireActivity().getIntent();
                Intent intent = new Intent(requireContext(), InfoCentrale.class);
                intent.putExtra("name", dati.getStringExtra("name"));
                intent.putExtra("email", dati.getStringExtra("email"));
                intent.putExtra("pass", dati.getStringExtra("pass"));
                intent.putExtra("name_system", dati.getStringExtra("name_system"));
                intent.putExtra("nr", dati.getStringExtra("nr"));
                // InfoCentrale's back sends the bare number as "nr"; InfoCentrale refills it from "nr_nopre".
                intent.putExtra("nr_nopre", dati.getStringExtra("nr"));
                intent.putExtra("chiave", dati.getStringExtra("chiave"));
                intent.putExtra("finger", dati.getBooleanExtra("finger", false));
                intent.putExtra("aggiunta_centrale", dati.getBooleanExtra("aggiunta_centrale", false));
                intent.putExtra("system", system);
                intent.putExtra("app_mode", app_mode);
                intent.putExtra("sms_enabled", true);
                startActivity(intent);
                requireActivity().finish();
            }
        });
        return view;
    }
}
