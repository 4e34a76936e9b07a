package com.ixtetia.legee7.remote;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixtetia.legee7.EltadorAppCompatActivity;
import com.ixtetia.legee7.R;
import com.ixtetia.legee7.WebViewActivity;

import java.util.ArrayList;
import java.util.Locale;

import tw.com.eltador.windowframework.WindowEltador;

/**
 * Help and manuals of a window robot, for every model (the S5/S6 control screen opens it too).
 * The model is m_app.helpModel, which the control screen sets first (the robot's own model, or
 * the one the user picked for a robot that does not report it). The entries are the application's
 * help list, as on InstructionActivity; relative entries are read from that model's document
 * folder: its help pages under "help/", its manuals under "UM/".
 */
public class EltadorInstructionActivity extends EltadorAppCompatActivity {
    /**
     * Documents of the window robots; a model without a folder of its own has one here under its
     * model name.
     */
    final String ELTADOR_DOCUMENT_URL = "http://www.vendor.example/app_document/ELTADOR/";

    ArrayList<String> names = null;
    ArrayList<String> urls = null;
    String sHelpURL = null;
    String sPDFURL = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            EltadorAppCompatActivity.doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruction_list);
        initToolbarView();
        initToolbarEvent();
        toolbar_title.setText(m_app.getString("A400C01"));

        names = m_app.getHelpNameList();
        urls = m_app.getHelpURLList();

        String sModelURL = getModelDocumentURL(m_app.helpModel);
        sHelpURL = sModelURL + "help/";
        sPDFURL = sModelURL + "UM/";

        ListView listView = findViewById(R.id.list);
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_string_list_item, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showHelp(urls.get(position));
            }
        });
    }

    /**
     * The folder that holds the model's files on the server (sFWInfoURL of a robot of that
     * model), else the model's folder under ELTADOR_DOCUMENT_URL.
     */
    public String getModelDocumentURL(WindowEltador.EltadorModel model) {
        WindowEltador device = m_app.activeEltadorDevice;
        if (device != null && device.eltadorModel == model && device.sFWInfoURL != null) {
            return device.sFWInfoURL;
        }
        return ELTADOR_DOCUMENT_URL + WindowEltador.getModelString(model) + "/";
    }

    /**
     * As on InstructionActivity: a "pdf" entry is shown through the document viewer from the
     * manuals folder, a relative .php page gets the help folder and the language, a full address
     * is opened as it is; all in WebViewActivity.
     */
    public void showHelp(String href) {
        String url;
        if (href.contains("pdf")) {
            String link = Uri.encode(String.format(Locale.ENGLISH, "%s%s", sPDFURL, href));
            url = "https://docs.google.com/gview?embedded=true&url=" + link;
        } else if (href.contains("php") && !href.startsWith("http")) {
            url = String.format(Locale.ENGLISH, "%s%s?ext=%s", sHelpURL, href, m_app.getCurrentLanguageExt());
        } else {
            url = href;
        }
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("URL", url);
        startActivity(intent);
    }
}
