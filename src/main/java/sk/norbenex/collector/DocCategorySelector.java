/*
 * Shows a single-choice AlertDialog listing document categories and hands the tapped one to a
 * SelectListener. Both selectAsync overloads store the activity, listener and category array in
 * fields and then build the dialog from them. The result arrives later through the click handler,
 * after selectAsync has returned. That handler reads the same fields, so calling selectAsync again
 * before a tap changes what the earlier dialog reports.
 */
package sk.norbenex.collector;

import android.app.Activity;
import android.app.AlertDialog;

import sk.norbenex.collector.data.DocCategory;

// Dialog pre vybraci kategoriu dokladu.
//-------------------------------------------------------------------------------------------------

public final class DocCategorySelector
{
  //===============================================================================================
  public interface SelectListener
  {
    //-------------------------------------------------------------------------
    void onSelected(DocCategory categ);

  }

  //-----------------------------------------------------------------------------------------------
  private Activity activity;
  private SelectListener listener;
  /**
   * Dialog rows follow this array's order, so the clicked position indexes straight back into it.
   */
  private DocCategory[] categs;

  //===============================================================================================
  public DocCategorySelector()
  {
  }

  //-----------------------------------------------------------------------------------------------
  public void selectAsync(Activity activity, SelectListener listener)
  {
    this.activity = activity;
    this.listener = listener;
    // All enum constants, in declaration order.
    this.categs = DocCategory.values();
    selectCategory();
  }

  //-----------------------------------------------------------------------------------------------
  public void selectAsync(Activity activity, DocCategory[] categs, SelectListener listener)
  {
    this.activity = activity;
    this.listener = listener;
    this.categs = categs;
    selectCategory();
  }

  //-----------------------------------------------------------------------------------------------
  private void selectCategory()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

    builder.setTitle("Typ dokladu");

    // names[i] is built from categs[i], which keeps the two arrays index-aligned for the click
    // handler.
    CharSequence[] names = new CharSequence[categs.length];

    for (int i = 0; i < categs.length; i++)
      names[i] = categs[i].toString();

    builder.setItems(names, (dialog, which) -> {
      // The dialog is closed before the listener runs. Cancelling without a tap makes no callback
      // at all.
      dialog.dismiss();
      listener.onSelected(categs[which]);
    });

    AlertDialog dialog = builder.create();
    dialog.show();
  }

  //-----------------------------------------------------------------------------------------------
}
