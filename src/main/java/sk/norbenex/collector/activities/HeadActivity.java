/*
 * Lets the user edit the header of a stock document and hands the edited values back to the
 * calling screen. onCreate reads the original values from the intent extras and fills the form. It
 * also loads the store list through DataSql and wires the category and store pickers, whose
 * callbacks store the choice in categorySelected and storeSelected. saveAndFinish validates the
 * form and compares it with the original values. It also checks the document number against the
 * database, then returns the values as RESULT_OK extras. A missing type extra marks a new
 * document; only then can the store be changed, while an existing category B document cannot
 * change its external number.
 */
package sk.norbenex.collector.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;

import java.util.List;

import sk.norbenex.collector.DataSql;
import sk.norbenex.collector.R;
import sk.norbenex.collector.Scanner;
import sk.norbenex.collector.Utils;
import sk.norbenex.collector.data.DocCategory;
import sk.norbenex.collector.data.RecStore;
import sk.norbenex.collector.selectors.DocCategorySelector;
import sk.norbenex.collector.selectors.StoreSelector;

public final class HeadActivity extends AppCompatActivity {
    // vstup/výstup údajov
    public final static String EXTRAS_IN_T_TYPE           = "t_type";       // vstup: typ
    public final static String EXTRAS_IN_DATE             = "date";         // vstup: dátum
    /**
     * The same key is read in onCreate and written in saveAndFinish, so the caller must use it for
     * both the input and the result.
     */
    public final static String EXTRAS_INOUT_DOCNUM        = "docnun";       // vstup/výstup: číslo
    public final static String EXTRAS_INOUT_CATEGORY      = "category";     // vstup/výstup: kategória
    public final static String EXTRAS_INOUT_STORE         = "store";        // vstup/výstup: sklad
    public final static String EXTRAS_INOUT_EXTDOC        = "extdoc";       // vstup/výstup: externé číslo
    public final static String EXTRAS_INOUT_NOTICE        = "notice";       // vstup/výstup: poznámka
    // zdieľané údaje
    private final DataSql sql = new DataSql();
    private final Scanner scanner = new Scanner();
    // vstupné údaje
    private String t_typeOrig;
    /**
     * Apart from storeOrig getting a default, these originals are not changed after onCreate;
     * saveAndFinish compares the form against them to detect edits.
     */
    private String dateOrig;
    private int docnumOrig;
    private String categoryOrig;
    private String storeOrig;
    private String extdocOrig;
    private String noticeOrig;
    // zobrazenie
    private EditText editDate;
    private EditText editDocnum;
    private EditText editCategory;
    private EditText editStore;
    private EditText editExtdoc;
    private EditText editNotice;
    private Button btnCategory;
    private Button btnStore;
    // číselníky
    private DocCategory[] categs;
    private List<RecStore> stores;
    // vybrané z číselníkov
    private DocCategory categorySelected;
    private RecStore storeSelected;

    /**
     * akcia pri vytvorení
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_head);
            Log.d("HeadActivity", "Create");

            sql.open(this);

            // získať vstupné parametre
            final Intent intent = getIntent();
            t_typeOrig = intent.getStringExtra(EXTRAS_IN_T_TYPE);
            dateOrig = intent.getStringExtra(EXTRAS_IN_DATE);
            // A missing number becomes 0, which saveAndFinish rejects as below 1, so the user must
            // enter one.
            docnumOrig = intent.getIntExtra(EXTRAS_INOUT_DOCNUM, 0);
            categoryOrig = intent.getStringExtra(EXTRAS_INOUT_CATEGORY);
            storeOrig = intent.getStringExtra(EXTRAS_INOUT_STORE);
            extdocOrig = intent.getStringExtra(EXTRAS_INOUT_EXTDOC);
            noticeOrig = intent.getStringExtra(EXTRAS_INOUT_NOTICE);

            // je nový doklad?
            boolean isNewDoc = t_typeOrig == null;

            // zobrazenie
            editDate     = (EditText)findViewById(R.id.editDate);
            editDocnum   = (EditText)findViewById(R.id.editDocnum);
            editCategory = (EditText)findViewById(R.id.editCategory);
            editStore    = (EditText)findViewById(R.id.editStore);
            editExtdoc   = (EditText)findViewById(R.id.editExtdoc);
            editNotice   = (EditText)findViewById(R.id.editNotice);
            btnCategory  = (Button)findViewById(R.id.btnCategory);
            btnStore     = (Button)findViewById(R.id.btnStore);
            // prvky pre zadávanie podľa typu
            Utils.setReadOnly(editCategory);
            Utils.setReadOnly(editStore);
            Utils.setMultiLine(editNotice);
            // prvky pre zadávanie
            editDate.setEnabled(false);
            editDate.setFocusable(false);
            editDate.setText(dateOrig);
            editDocnum.setText(Integer.toString(docnumOrig));

            // zoznam kategórií pre aktuálny typ
            categs = DocCategory.createListForTempType(t_typeOrig);
            // With zero or one category there is nothing to choose, so the picker button stays
            // disabled.
            if (categs.length < 2) {
                btnCategory.setEnabled(false);
            } else {
                btnCategory.setOnClickListener(v -> selectCategory());
            }
            // zoznam kategórií nastaviť
            final DocCategory category = DocCategory.value(categoryOrig);
            setCategorySelected(category);

            // zoznam skladov
            stores = sql.loadStores();
            // ak sklad v zozname (DB) nie je tak pridať zoznamu aktuálnu ukážku (ak prázdny tak SKL)
            if (Utils.isEmpty(storeOrig)) storeOrig = "SKL";
            // After this block the original store is always in the list, either found or added as
            // a placeholder whose id is storeOrig, so selecting it and saving keep the same id.
            RecStore store = findStore(stores, storeOrig);
            if (store == null) {
                store = new RecStore();
                store.id = storeOrig;
                store.name = "Neexistujúci sklad";
                stores.add(store);
            }
            // zoznam skladov nastaviť
            if (stores.isEmpty() || !isNewDoc) {
                btnStore.setEnabled(false);
            } else {
                btnStore.setOnClickListener(v -> selectStore());
            }
            setStoreSelected(store);

            editExtdoc.setText(extdocOrig);

            editNotice.setText(noticeOrig);

            final Button btnOk = (Button)findViewById(R.id.btnSave);
            btnOk.setOnClickListener(v -> saveAndFinish());

            // pre existujúci doklad kategórie B je externé číslo zakázané
            if (!isNewDoc && category == DocCategory.B) {
                editExtdoc.setEnabled(false);
            }

            // nastaviť fokus na prvý aktívny prvok
            if (editExtdoc.isEnabled()) Utils.firstFocus(editExtdoc);
            else Utils.firstFocus(editNotice);

        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("HeadActivity", "Resume");
        scanner.onResume(this);
    }

    @Override
    protected void onPause() {
        Log.d("HeadActivity", "Pause");
        super.onPause();
        scanner.onPause(this);
    }

    @Override
    protected void onDestroy() {
        Log.d("HeadActivity", "Destroy");
        super.onDestroy();
        sql.close();
    }

    // nájde sklad podľa ID v zozname; inak vráti null
    private RecStore findStore(List<RecStore> stores, String storeId) {
        for(RecStore store : stores) {
            if (storeId.equals(store.id)) return store;
        }
        return null;
    }

    /**
     * Výber kategórie dokladu.
     */
    private void selectCategory() {
        try {
            final DocCategorySelector selector = new DocCategorySelector();
            // The selector returns asynchronously; the chosen category reaches setCategorySelected
            // through the method reference.
            selector.selectAsync(this, categs, this::setCategorySelected);
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * Výber skladu.
     */
    private void selectStore() {
        try {
            final StoreSelector selector = new StoreSelector();
            selector.selectAsync(this, stores, this::setStoreSelected);
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    // nastaví vybranú kategóriu dokladu
    private void setCategorySelected(DocCategory category) {
        categorySelected = category;
        editCategory.setText(category.toString());
    }

    // nastaví vybraný sklad
    private void setStoreSelected(RecStore store) {
        storeSelected = store;
        editStore.setText(store.toString());
    }


    /**
     * Uloží údaje a ukončí dialóg.
     *
     * @return Vracia true ak boli údaje uložené a dialóg bol ukončený.
     */
    private boolean saveAndFinish() {
        try {
            final int docnum;
            final String category_s;
            final String store;
            final String extdoc;
            final String notice;
            // načítať polia
            docnum = Utils.intFromStr(editDocnum.getText().toString(), 0);
            if (docnum < 1)
                return Utils.showAsyncNovalid(this, "Zadajte číslo dokladu", editDocnum);
            if (categorySelected == null)
                return Utils.showAsyncMsgError(this, "Zvoľte typ dokladu");
            category_s = categorySelected.name();
            if (storeSelected == null)
                return Utils.showAsyncMsgError(this, "Zvoľte sklad");
            store = storeSelected.id;
            // Empty fields become null, so an original null notice and an empty field compare
            // equal, e.g. notice null and "" give no change.
            extdoc = Utils.emptyToNull(editExtdoc.getText().toString());
            notice = Utils.emptyToNull(editNotice.getText().toString());

            // check zmenených údajov (počiatočné údaje sa nemenia)
            if (docnum == docnumOrig && category_s.equals(categoryOrig) && store.equals(storeOrig)
                    && Utils.equals(extdoc, extdocOrig)
                    && Utils.equals(notice, noticeOrig)) {
                return Utils.showAsyncMsgError(this, "Žiaden údaj sa nezmenil");
            }
            // check unikátnosti čísla dokladu (nesmie existovať iný doklad s rovnakým číslom)
            if (docnum != docnumOrig && sql.existsDocnum(docnum)) {
                return Utils.showAsyncNovalid(this,
                    "Doklad s číslom " + docnum + " už existuje", editDocnum);
            }

            // uložiť zmenené údaje - odovzdať v odpovedi
            final Intent intent = new Intent();
            intent.putExtra(EXTRAS_INOUT_DOCNUM, docnum);
            intent.putExtra(EXTRAS_INOUT_CATEGORY, category_s);
            intent.putExtra(EXTRAS_INOUT_STORE, store);
            intent.putExtra(EXTRAS_INOUT_EXTDOC, extdoc);
            intent.putExtra(EXTRAS_INOUT_NOTICE, notice);
            setResult(RESULT_OK, intent);
            finish();
            return true;

        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
            return false;
        }
    }
} // class
