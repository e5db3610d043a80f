/*
 * onCreate fills the fields from the intent extras, builds the category and store choices, and
 * decides what may change. When the t_type extra is absent every field is editable. Otherwise the
 * store is locked, and category B also locks the external document field. saveAndFinish validates
 * the input and refuses a save where nothing changed or where the new document number is already
 * taken; only then does it return the result. Only the INOUT keys are sent back, because t_type
 * and date are input only.
 */
package sk.norbenex.collector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;

import java.util.List;

import sk.norbenex.collector.data.DocCategory;
import sk.norbenex.collector.data.RecStore;

/**
 * Edits a document header. Reads the original values from the intent extras and returns the
 * edited values as extras with RESULT_OK.
 */
public final class HeadActivity extends AppCompatActivity {
    /**
     * IN keys are only read from the incoming intent. INOUT keys are read and are also written
     * back in the result.
     */
    public static final String EXTRAS_IN_T_TYPE = "t_type";
    public static final String EXTRAS_IN_DATE = "date";
    public static final String EXTRAS_INOUT_DOCNUM = "docnun";
    public static final String EXTRAS_INOUT_CATEGORY = "category";
    public static final String EXTRAS_INOUT_EXTDOC = "extdoc";
    public static final String EXTRAS_INOUT_NOTICE = "notice";
    public static final String EXTRAS_INOUT_STORE = "store";

    private final DataSql sql = new DataSql();
    private final Scanner scanner;

    /**
     * Values from the extras, kept so that saveAndFinish can tell whether anything changed.
     * storeOrig may be replaced by the default SKL.
     */
    private String t_typeOrig;
    private String dateOrig;
    private int docnumOrig;
    private String categoryOrig;
    private String storeOrig;
    private String extdocOrig;
    private String noticeOrig;

    /**
     * Categories offered for t_typeOrig. The selection button is enabled only when there are at
     * least two.
     */
    private DocCategory[] categs;
    private DocCategory categorySelected;
    /**
     * Stores from DataSql, plus a placeholder record when the original store id is not among them.
     */
    private List<RecStore> stores;
    private RecStore storeSelected;

    private EditText editDate;
    private EditText editDocnum;
    private EditText editCategory;
    private EditText editStore;
    private EditText editExtdoc;
    private EditText editNotice;

    private Button btnCategory;
    private Button btnStore;

    public HeadActivity() {
        super();
        scanner = new Scanner();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_head);

            Log.d("HeadActivity", "Create");

            sql.open(this);

            t_typeOrig = getIntent().getExtras().getString(EXTRAS_IN_T_TYPE);
            dateOrig = getIntent().getExtras().getString(EXTRAS_IN_DATE);
            // getInt gives 0 when the extra is missing, and saveAndFinish rejects 0 as no number.
            docnumOrig = getIntent().getExtras().getInt(EXTRAS_INOUT_DOCNUM);
            categoryOrig = getIntent().getExtras().getString(EXTRAS_INOUT_CATEGORY);
            storeOrig = getIntent().getExtras().getString(EXTRAS_INOUT_STORE);
            extdocOrig = getIntent().getExtras().getString(EXTRAS_INOUT_EXTDOC);
            noticeOrig = getIntent().getExtras().getString(EXTRAS_INOUT_NOTICE);

            // A null t_type marks a header that may be fully edited.
            boolean editable = t_typeOrig == null;

            editDate = (EditText) findViewById(R.id.editDate);
            editDocnum = (EditText) findViewById(R.id.editDocnum);
            editCategory = (EditText) findViewById(R.id.editCategory);
            editStore = (EditText) findViewById(R.id.editStore);
            editExtdoc = (EditText) findViewById(R.id.editExtdoc);
            editNotice = (EditText) findViewById(R.id.editNotice);

            btnCategory = (Button) findViewById(R.id.btnCategory);
            btnStore = (Button) findViewById(R.id.btnStore);

            Utils.setReadOnly(editCategory);
            Utils.setReadOnly(editStore);
            Utils.setMultiLine(editNotice);

            // The date is only shown: it can't be focused or edited and is not returned.
            editDate.setEnabled(false);
            editDate.setFocusable(false);
            editDate.setText(dateOrig);

            editDocnum.setText(Integer.toString(docnumOrig));

            categs = DocCategory.createListForTempType(t_typeOrig);
            // With fewer than two categories there is nothing to choose, so the button stays
            // disabled.
            if (categs.length < 2) {
                btnCategory.setEnabled(false);
            } else {
                btnCategory.setOnClickListener(view -> selectCategory());
            }

            // setCategorySelected dereferences the value, so categoryOrig must map to a category.
            DocCategory categ = DocCategory.value(categoryOrig);
            setCategorySelected(categ);

            stores = sql.loadStores();

            // An empty original store becomes SKL, and saveAndFinish also compares against this
            // value.
            if (Utils.isEmpty(storeOrig)) storeOrig = "SKL";
            RecStore storeRec = findStore(stores, storeOrig);
            // An unknown store id gets a placeholder record added to the list, so the current
            // value still shows and can be kept.
            if (storeRec == null) {
                storeRec = new RecStore();
                storeRec.id = storeOrig;
                storeRec.name = "Neexistujúci sklad";
                stores.add(storeRec);
            }
            // A header that is not editable keeps its store.
            if (stores.isEmpty() || !editable) {
                btnStore.setEnabled(false);
            } else {
                btnStore.setOnClickListener(view -> selectStore());
            }
            setStoreSelected(storeRec);

            editExtdoc.setText(extdocOrig);
            editNotice.setText(noticeOrig);

            final Button btnSave = (Button) findViewById(R.id.btnSave);
            btnSave.setOnClickListener(view -> saveAndFinish());

            if (!editable && categ == DocCategory.B) {
                editExtdoc.setEnabled(false);
            }

            // Initial focus goes to extdoc when it can be edited, and to the notice otherwise.
            if (editExtdoc.isEnabled()) {
                Utils.firstFocus(editExtdoc);
            } else {
                Utils.firstFocus(editNotice);
            }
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

    /**
     * Exact, case-sensitive match on id. The first match wins, and null is returned when there is
     * none.
     */
    private RecStore findStore(final List<RecStore> stores, final String id) {
        for (RecStore store : stores) {
            if (id.equals(store.id)) {
                return store;
            }
        }
        return null;
    }

    private void selectCategory() {
        try {
            final DocCategorySelector selector = new DocCategorySelector();
            selector.selectAsync(this, categs, category -> setCategorySelected(category));
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    private void selectStore() {
        try {
            final StoreSelector selector = new StoreSelector();
            selector.selectAsync(this, stores, store -> setStoreSelected(store));
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * categ must be non-null; the field shows its toString.
     */
    private void setCategorySelected(final DocCategory categ) {
        this.categorySelected = categ;
        editCategory.setText(categ.toString());
    }

    private void setStoreSelected(final RecStore store) {
        this.storeSelected = store;
        editStore.setText(store.toString());
    }

    /**
     * The checks run in order and stop at the first problem, returning the result of that message
     * call. true comes only after the result has been set and finish has been called.
     */
    private boolean saveAndFinish() {
        try {
            // Empty or non-numeric input becomes 0, which is rejected below like any number under
            // 1.
            int docnum = Utils.intFromStr(editDocnum.getText().toString(), 0);
            if (docnum < 1) {
                return Utils.showAsyncNovalid(this, "Zadajte číslo dokladu", editDocnum);
            }
            if (categorySelected == null) {
                return Utils.showAsyncMsgError(this, "Zvoľte typ dokladu");
            }
            String category = categorySelected.name();
            if (storeSelected == null) {
                return Utils.showAsyncMsgError(this, "Zvoľte sklad");
            }
            String storeId = storeSelected.id;
            String extdoc = Utils.emptyToNull(editExtdoc.getText().toString());
            String notice = Utils.emptyToNull(editNotice.getText().toString());
            // Refuses a save when nothing changed. extdoc and notice pass through
            // Utils.emptyToNull before the comparison. Example: an original empty store defaults
            // to SKL, so leaving SKL selected counts as unchanged.
            if (docnum == docnumOrig
                    && category.equals(categoryOrig)
                    && storeId.equals(storeOrig)
                    && Utils.equals(extdoc, extdocOrig)
                    && Utils.equals(notice, noticeOrig)) {
                return Utils.showAsyncMsgError(this, "Žiaden údaj sa nezmenil");
            }
            // Existence is checked only for a new number, so a header that keeps its own number
            // does not collide with itself.
            if (docnum != docnumOrig && sql.existsDocnum(docnum)) {
                return Utils.showAsyncNovalid(this, "Doklad s číslom "
                        + docnum + " už existuje", editDocnum);
            }
            // The caller reads these extras back under the same INOUT keys.
            final Intent result = new Intent();
            result.putExtra(EXTRAS_INOUT_DOCNUM, docnum);
            result.putExtra(EXTRAS_INOUT_CATEGORY, category);
            result.putExtra(EXTRAS_INOUT_STORE, storeId);
            result.putExtra(EXTRAS_INOUT_EXTDOC, extdoc);
            result.putExtra(EXTRAS_INOUT_NOTICE, notice);
            setResult(Activity.RESULT_OK, result);
            finish();
            return true;
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
            return false;
        }
    }
}
