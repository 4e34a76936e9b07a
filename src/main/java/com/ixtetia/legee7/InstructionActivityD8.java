package com.ixtetia.legee7;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Same help list as InstructionActivity, but it uses its own layout and a single China-area manual
 * string.
 */
public class InstructionActivityD8 extends AppCompatActivity {
	final String SETUP_HELP_URL = "http://www.vendor.example/legee_document/setup/";

	EltadorApplication	m_app;
	TextView toolbar_title;
    String[] items = new String[3];
	ArrayList<String> names = null;
	ArrayList<String> urls = null;
	String sHelpURL = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// a saved state means the activity is being recreated: restart the application
		if (savedInstanceState != null) {
			EltadorAppCompatActivity.doRestart(this);
			return;
		}

		// otherwise, it is a normal start-up and continue the following execution
		super.onCreate(savedInstanceState);

		m_app = (EltadorApplication) getApplication();

		// initial the help & pdf elements
		names = m_app.getHelpNameList();
		// names and urls are parallel; a clicked position indexes both, so urls must be at least
		// as long as names.
		urls  = m_app.getHelpURLList();

		setContentView(R.layout.activity_instruction_d8);
		ListView listView = findViewById(R.id.list);
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_string_list_item, names));

		items[0] = "      " + m_app.getString("A401T01"); // add some space to make all items beginning at the same position
		items[1] = "      " + m_app.getString("A402T01"); // add some space to make all items beginning at the same position
		items[2] = "      " + m_app.getString("A403T01"); // add some space to make all items beginning at the same position

		// Set up the toolbar
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false); // customized title mapping

		// up arrow closes the activity
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// set title text
		toolbar_title = (TextView) findViewById(R.id.toolbar_title);
		toolbar_title.setText(m_app.getString("A400C01"));

		// Without an active device, the setup help base and the alternate title replace the
		// defaults set just above.
		if (m_app.activeLEGEEDevice == null) {
			sHelpURL = SETUP_HELP_URL;
			toolbar_title.setText(m_app.getString("A400C02"));
		}
		else
			sHelpURL = m_app.activeLEGEEDevice.sHelpURL;

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View view, int posistion,
									long id) {
				String href = urls.get(posistion);
				String url;

				Intent intent;

				// A "pdf" href is appended to the device's PDF base and encoded as one query value
				// for the viewer.
				if (href.contains("pdf")) {
					intent = new Intent(InstructionActivityD8.this, WebViewActivity.class);
					String link = String.format(Locale.ENGLISH, "%s%s", m_app.activeLEGEEDevice == null ? "" : m_app.activeLEGEEDevice.sPDFURL, href);
					link = Uri.encode(link);

					url = "https://docs.google.com/gview?embedded=true&url=" + link;

					// In the China area, this one URL string is used for every model.
					if (m_app.isChinaArea())
						url = m_app.getString("A102004");
					intent.putExtra("URL", url);
					startActivity(intent);
				}
				else {
					// Only .php pages, other than the two video pages, get the help base prepended
					// and the ext language; other hrefs pass through unchanged.
					if ((href.contains("php")) &&
							(!href.contains("hobotvideo")) && // support video URLs get no ext
							(!href.contains("dev_supportvideolist"))) // support video URLs get no ext
						url = String.format(Locale.ENGLISH, "%s%s?ext=%s", sHelpURL, href, m_app.getCurrentLanguageExt());
					else
						url = href;

					intent = new Intent(InstructionActivityD8.this, WebViewActivity.class);

					intent.putExtra("URL", url);
					startActivity(intent);
				}
			}
		});
	}
}
