/*
 * Keeps a list of tracking codes the user has searched and shows it under an input form. Each code
 * is stored as a key in the MyPref shared preferences, with its description as the value.
 * Submitting a non-empty code saves it and opens Ric with the code as the "link" extra. Tapping a
 * saved row does the same without saving. A long press deletes one code, and the options menu can
 * clear them all or open App; both then rebuild the rows through creaLista. When Ric returns
 * RESULT_OK, onActivityResult inflates the layout again and rebuilds the form and the list, while
 * Intro shows a one-time dialog guarded by a flag in a separate preferences file.
 */
package com.dorbetix.SDASpedizioni;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Home extends Activity {
	private String titoloAlert = "Grazie per aver scelto SDA Tracking"; 
	private String contenutoAlert = "";
	/**
	 * Every launch of Ric uses this request code, and onActivityResult reacts only when it comes
	 * back together with RESULT_OK.
	 */
	protected static final int CREATE_REQUEST_CODE = 2;
	/**
	 * The intro flag lives in its own file, so clearing the saved codes in MyPref leaves the flag
	 * in place.
	 */
	private static final String MY_INTRO_PREFERENCES = "MyIntro2" ;
	/**
	 * Each key in this file is a tracking code and its value is the description. Saving the same
	 * code again replaces its description, so no code is listed twice.
	 */
	private static final String MY_PREFERENCES = "MyPref" ;
	private AlertDialog.Builder alertAvvio ;
	private Button buttonInvio;
	private AutoCompleteTextView spedizione; 
    private AutoCompleteTextView descr;
    private Toast crono;
    private Toast avviso;
    private ListView Lista;	
    private Map<String,String> Contenuto;
    /**
     * cont and de are parallel arrays filled in key-set iteration order: cont[i] is a code and
     * de[i] is its description.
     */
    private String[] cont;
    private String[] de;
    private SingoloPreferito[] tuttoCompreso;
    private ArrayList<SingoloPreferito> listVisual;
    private SimpleAdapter adapter;
    /**
     * Each row map has the keys codice and descrizione. The click and context-menu handlers parse
     * a row's string form to get the code back.
     */
    private ArrayList<HashMap<String, Object>> dirList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		alertAvvio = new AlertDialog.Builder(this);
		// The intro dialog cannot be dismissed with back or an outside tap, only through its OK
		// button.
		alertAvvio.setCancelable(false);	
		
		// Intro uses alertAvvio, so it must run after the builder is created just above.
		Intro();
		
		AdView adView = (AdView) this.findViewById(R.id.adview);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		buttonInvio = (Button)findViewById(R.id.button1);
		spedizione = (AutoCompleteTextView)findViewById(R.id.cod_sped);
		descr = (AutoCompleteTextView)findViewById(R.id.desc_sped);
		Lista = (ListView)findViewById(R.id.pref);
		buttonInvio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// An empty code shows a toast and opens nothing. A blank description is still
				// saved as the value.
				if (!spedizione.getText().toString().equals("")) {
					Intent intent = new Intent(Home.this, Ric.class);
					intent.putExtra("link", spedizione.getText().toString());
					// The code is saved before Ric starts, so it is in MyPref when Home rebuilds
					// its list after Ric returns.
					savePreferencesData(spedizione.getText().toString(),descr.getText().toString());
					startActivityForResult(intent, CREATE_REQUEST_CODE);
					}
					else{ 
						avviso = Toast.makeText(Home.this, "Nessun codice inserito", Toast.LENGTH_LONG);
						avviso.show();
					}
			}
		});
		
		
		
		SharedPreferences mSharedPreference = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE); 
		// getAll returns every entry in MyPref. The cast to String values holds because
		// savePreferencesData writes only strings to this file.
		Contenuto = (Map<String, String>) mSharedPreference.getAll();
		
		
		// With no saved codes, no adapter, item listener or context menu is set up, so the list
		// stays empty.
		if (Contenuto.size()>0) {
		cont=new String[Contenuto.size()];
		de=new String[Contenuto.size()];
		Set<String> allKeys = Contenuto.keySet();
		int index=0;
		Iterator<String> myIterator = allKeys.iterator();

		// Example: entries {AB12=casa, CD34=ufficio} give cont = [AB12, CD34] and de = [casa,
		// ufficio], in whatever order the key set yields them.
		while(myIterator.hasNext()) {
		  String key = myIterator.next();
		  cont[index]=key;
		  de[index]= Contenuto.get(key);
		  index++;

		}
				
		tuttoCompreso = new SingoloPreferito[cont.length];
		
		for(int i = 0; i < Contenuto.size(); i++)
		{
			tuttoCompreso[i] = new SingoloPreferito(cont[i], de[i]);
		}
		
		listVisual = new ArrayList<SingoloPreferito>();
		for (int i = 0; i < tuttoCompreso.length; i++) {

			listVisual.add(tuttoCompreso[i]);

		}
		
		dirList = new ArrayList<HashMap<String, Object>>();
	    for(int i =0;i<listVisual.size();i++){
	       SingoloPreferito newSing = listVisual.get(i);
	       HashMap<String, Object> rowMap = new HashMap<String, Object>();
	       rowMap.put("codice", newSing.getCodice());
	       rowMap.put("descrizione",newSing.getDescrizione());
	       dirList.add(rowMap);
	    }
		
		String[] from={"codice", "descrizione"};
		// from and the id array pair up by position, so codice is shown in riga1 and descrizione
		// in riga2.
		adapter= new SimpleAdapter(getApplicationContext(), dirList, R.layout.rowpref, from, new int[]{R.id.riga1,R.id.riga2});
		
		Lista.setAdapter(adapter); 
		// Registering the list enables the long-press menu built in onCreateContextMenu and
		// handled in onContextItemSelected.
		registerForContextMenu(Lista);
		Lista.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The row item is its HashMap, printed like "{descrizione=casa, codice=AB12}". The
				// text after the last "codice=" is kept and its last character, the closing brace,
				// is dropped, giving "AB12". This assumes codice is the last entry printed.
				String codiceCliccato = parent.getItemAtPosition(position).toString();
				String[] parti=codiceCliccato.split("codice=");
				codiceCliccato=parti[parti.length-1];
				codiceCliccato=codiceCliccato.substring(0, codiceCliccato.length() - 1); 
				Intent intent = new Intent(Home.this, Ric.class);
				intent.putExtra("link", codiceCliccato);
				startActivityForResult(intent, CREATE_REQUEST_CODE);

			}
		});

		 
	}
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {
	    if (v.getId()==R.id.pref) {
	    	
	        AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
	        // adapter.getItem returns the same row map the click listener receives, so the code is
	        // parsed the same way as there.
	        String codiceCliccato = adapter.getItem(info.position).toString();
	        String[] parti=codiceCliccato.split("codice=");
			codiceCliccato=parti[parti.length-1];
			codiceCliccato=codiceCliccato.substring(0, codiceCliccato.length() - 1); 
	        menu.setHeaderTitle("Clicca per eliminare il codice:"+"\n"+codiceCliccato);
	        menu.add(0, 0, 0, "Elimina");
	    }
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        // info.position gives the long-pressed row, and its code is parsed again as in
        // onCreateContextMenu.
        String codiceCliccato = adapter.getItem(info.position).toString();
        String[] parti=codiceCliccato.split("codice=");
		codiceCliccato=parti[parti.length-1];
		codiceCliccato=codiceCliccato.substring(0, codiceCliccato.length() - 1); 
	   
		SharedPreferences mSharedPreference = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE); 
		SharedPreferences.Editor myEditor; 
		 myEditor = mSharedPreference.edit();
		 // The code is the preference key, so removing it drops both the code and its description.
		 // commit writes synchronously, so creaLista then reads the updated file.
		 myEditor.remove(codiceCliccato);
		 myEditor.commit();
		 creaLista();
		
		
		 Lista.refreshDrawableState();
		
		 crono = Toast.makeText(this, "Codice "+codiceCliccato+" rimosso dalle ricerche recenti", Toast.LENGTH_LONG);
	     crono.show();
	    
	    return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Ric sets RESULT_OK whenever the back key closes it, including its own synthetic back key
		// after a failed lookup.
		if (requestCode==CREATE_REQUEST_CODE && resultCode==RESULT_OK) {
			// Inflating the layout again creates new views, so each view field, listener and the
			// ad are set up again below. This repeats onCreate without Intro.
			setContentView(R.layout.activity_main);
			AdView adView = (AdView) this.findViewById(R.id.adview);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			
			buttonInvio = (Button)findViewById(R.id.button1);
			spedizione = (AutoCompleteTextView)findViewById(R.id.cod_sped);
			descr = (AutoCompleteTextView)findViewById(R.id.desc_sped);
			buttonInvio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!spedizione.getText().toString().equals("")) {
						Intent intent = new Intent(Home.this, Ric.class);
						intent.putExtra("link", spedizione.getText().toString());
						savePreferencesData(spedizione.getText().toString(),descr.getText().toString());
						startActivityForResult(intent, CREATE_REQUEST_CODE);
						}
						else{ 
							avviso = Toast.makeText(Home.this, "Nessun codice inserito", Toast.LENGTH_LONG);
							avviso.show();
						}
				}
			});
			Lista = (ListView)findViewById(R.id.pref);
			
			SharedPreferences mSharedPreference = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE); 
			Contenuto = (Map<String, String>) mSharedPreference.getAll();
			
			
			// As in onCreate, nothing is bound when the file is empty, so the freshly inflated
			// list has no adapter.
			if (Contenuto.size()>0) {
	
			cont=new String[Contenuto.size()];
			de=new String[Contenuto.size()];
			Set<String> allKeys = Contenuto.keySet();
			int index=0;
			Iterator<String> myIterator = allKeys.iterator();

			while(myIterator.hasNext()) {
			  String key = myIterator.next();
			  cont[index]=key;
			  de[index]= Contenuto.get(key);
			  index++;

			}
			
			
			
			tuttoCompreso = new SingoloPreferito[cont.length];
			
			
			for(int i = 0; i < Contenuto.size(); i++)
			{
				tuttoCompreso[i] = new SingoloPreferito(cont[i], de[i]);
			}
			
			listVisual = new ArrayList<SingoloPreferito>();
			for (int i = 0; i < tuttoCompreso.length; i++) {

				listVisual.add(tuttoCompreso[i]);

			}
			
	
			dirList = new ArrayList<HashMap<String, Object>>();
		    for(int i =0;i<listVisual.size();i++){
		       SingoloPreferito newSing = listVisual.get(i);
		       HashMap<String, Object> rowMap = new HashMap<String, Object>();
		       rowMap.put("codice", newSing.getCodice());
		       rowMap.put("descrizione",newSing.getDescrizione());
		       dirList.add(rowMap);
		    }
			
			String[] from={"codice", "descrizione"};
			adapter= new SimpleAdapter(getApplicationContext(), dirList, R.layout.rowpref, from, new int[]{R.id.riga1,R.id.riga2});
			
			Lista.setAdapter(adapter); 
			registerForContextMenu(Lista);
	
	
			
			Lista.setOnItemClickListener(new OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					String codiceCliccato = parent.getItemAtPosition(position).toString();
			        String[] parti=codiceCliccato.split("codice=");
					codiceCliccato=parti[parti.length-1];
					codiceCliccato=codiceCliccato.substring(0, codiceCliccato.length() - 1); 
					Intent intent = new Intent(Home.this, Ric.class);
					intent.putExtra("link", codiceCliccato);
					startActivityForResult(intent, CREATE_REQUEST_CODE);
	
				}
			});
	
			 
		}
		
		}return;}
	/**
	 * Reads MyPref again and binds a new adapter with one row per code; an empty file gives an
	 * empty list. It sets no item listener and registers no context menu, so it relies on those
	 * already set on this ListView.
	 */
	private void creaLista(){
		Lista = (ListView)findViewById(R.id.pref);
		
		SharedPreferences mSharedPreference = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE); 
		Contenuto = (Map<String, String>) mSharedPreference.getAll();
		cont=new String[Contenuto.size()];
		de=new String[Contenuto.size()];
		Set<String> allKeys = Contenuto.keySet();
		int index=0;
		Iterator<String> myIterator = allKeys.iterator();

		while(myIterator.hasNext()) {
		  String key = myIterator.next();
		  cont[index]=key;
		  de[index]= Contenuto.get(key);
		  index++;

		}
		
		tuttoCompreso = new SingoloPreferito[cont.length];
		
		for(int i = 0; i < Contenuto.size(); i++)
		{
			tuttoCompreso[i] = new SingoloPreferito(cont[i], de[i]);
		}
		
		listVisual = new ArrayList<SingoloPreferito>();
		for (int i = 0; i < tuttoCompreso.length; i++) {

			listVisual.add(tuttoCompreso[i]);

		}
		

		dirList = new ArrayList<HashMap<String, Object>>();
	    for(int i =0;i<listVisual.size();i++){
	       SingoloPreferito newSing = listVisual.get(i);
	       HashMap<String, Object> rowMap = new HashMap<String, Object>();
	       rowMap.put("codice", newSing.getCodice());
	       rowMap.put("descrizione",newSing.getDescrizione());
	       dirList.add(rowMap);
	    }
		
		String[] from={"codice", "descrizione"};
		adapter= new SimpleAdapter(getApplicationContext(), dirList, R.layout.rowpref, from, new int[]{R.id.riga1,R.id.riga2});
		
		Lista.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Each menu item handles its own click through an attached listener, which returns true to
		// consume the click.
		menu.add("My apps").setOnMenuItemClickListener(
				new OnMenuItemClickListener() {
					
					@Override
					public boolean onMenuItemClick(MenuItem item) {
					// App is started without a request code, so returning from it does not rebuild
					// this screen.
					Intent intent = new Intent(Home.this, App.class);
					startActivity(intent);
							
						return true;
					}
				});
		
		menu.add("Cancella ricerche").setOnMenuItemClickListener(
				new OnMenuItemClickListener() {
					
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						SharedPreferences mSharedPreference = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE); 
						SharedPreferences.Editor myEditor; 
						 myEditor = mSharedPreference.edit();
						 
						 // clear removes every saved code in MyPref but leaves the intro flag,
						 // which is in MyIntro2.
						 myEditor.clear();
						 myEditor.commit();
						
						creaLista();
						
						Lista.refreshDrawableState();
					    crono = Toast.makeText(Home.this, "Ricerche recenti eliminate", Toast.LENGTH_LONG);
					    crono.show();
							
							
						return true;
					}
				});
		
		/*
		 * return true so that the menu pop up is opened
		 */
		return true;
	}
	
	
	 /**
	  * Stores the code as key and the description as value in MyPref. An existing code has its
	  * description replaced, and commit writes the change before returning.
	  */
	 public void savePreferencesData(String codice,String descrizione) {         
	      
	        SharedPreferences mSharedPreference = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE); 
	        SharedPreferences.Editor myEditor; 
	        
	        myEditor = mSharedPreference.edit();
	        
	        myEditor.putString(codice, descrizione).commit();
	    }  
	
	 /**
	  * Shows the welcome dialog only while the info1 flag is absent from MyIntro2. The flag is
	  * written right after the dialog is shown, so later launches skip it.
	  */
	 public void Intro(){
	
		 SharedPreferences mSharedPreference = getSharedPreferences(MY_INTRO_PREFERENCES, Context.MODE_PRIVATE); 
		 SharedPreferences.Editor myEditor; 
		 myEditor = mSharedPreference.edit();
		 // This removal is only pending on the editor. It is written by the commit below, together
		 // with info1, and only when the dialog is shown.
		 myEditor.remove("info");
		 boolean introMostrata= mSharedPreference.contains("info1");
		 if(!introMostrata){
			 alertAvvio.setTitle(titoloAlert).setIcon(R.drawable.log2);
 	        
 	        alertAvvio.setMessage(contenutoAlert);
 			
 			alertAvvio.setPositiveButton("OK",
 					new DialogInterface.OnClickListener() {
 						@Override
 						public void onClick(DialogInterface dialog, int id) {
 							alertAvvio.setCancelable(false);
 						   
 						}
 					});
     		

     		AlertDialog alert = alertAvvio.create();
     		alert.show();
     		myEditor.putBoolean("info1", true).commit();
		 }
		 return;
		 } 
}
