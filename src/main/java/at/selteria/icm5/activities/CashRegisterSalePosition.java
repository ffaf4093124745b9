/*
 * Edits one sale position of the cash register: amount, title and gross price, plus the discounts
 * attached to it, each of which is stored as its own record. onCreate loads the position whose
 * Long id came in through Parameter, then load() fills the fields and the discount list. Edits
 * reach the database through save(): text watchers on amount and title call it, the price goes
 * through the NumberInput screen, and plus/minus rewrite the amount text. The shared changes flag
 * records whether anything was written, and Done returns RESULT_OK only when it is set.
 */
package at.selteria.icm5.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import at.selteria.icm5.R;
import at.selteria.icm5.adapters.CashRegisterSalePosDiscountsAdapter;
import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.data.CashRegisterSalePositionData;
import at.selteria.icm5.data.CashRegisterSalePositionDiscountData;
import at.selteria.icm5.data.DataStore;
import at.selteria.icm5.data.DataStoreArticle;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Vector;

import org.json.JSONObject;

public class CashRegisterSalePosition extends Activity implements View.OnClickListener{

  private Context context;
  /**
   * The position being edited; it stays empty until onCreate loads it by id, and every later
   * method reads or saves this same object.
   */
  private CashRegisterSalePositionData cashRegisterSalePositionData = new CashRegisterSalePositionData();
  private TextView text_amount;
  private EditText text_title;
  private EditText text_price;
  private TextView text_unit;
  private TextView text_sum;
  private ImageButton button_delete;
  private ImageButton button_minus;
  private ImageButton button_plus;
  private Button button_new_discount;
  private RecyclerView recyclerView;
  private Button button_done;
  /**
   * Set by every save, discount edit, discount delete or amount step; read only by Done to decide
   * whether the caller gets RESULT_OK.
   */
  private boolean changes = false;
  /**
   * Default-locale number format used both to write numbers into the fields and to parse them
   * back, so the display and parsing rules always match.
   */
  private NumberFormat formatter = NumberFormat.getNumberInstance();


  @Override
  protected void onCreate( Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    boolean success = true;
    requestWindowFeature( Window.FEATURE_NO_TITLE);
    setContentView( R.layout.activity_cashregistersaleposition);

    context = this;

    text_amount = (TextView) findViewById( R.id.text_amount);
    text_title = (EditText) findViewById( R.id.text_title);
    text_price = (EditText) findViewById( R.id.text_price);
    text_unit = (TextView) findViewById( R.id.text_unit);
    text_sum = (TextView) findViewById( R.id.text_sum);
    button_delete = (ImageButton) findViewById( R.id.button_delete);
    button_minus = (ImageButton) findViewById( R.id.button_minus);
    button_plus = (ImageButton) findViewById( R.id.button_plus);
    button_new_discount = (Button) findViewById( R.id.btn_new_discount);
    button_done = (Button) findViewById( R.id.btn_done);
    recyclerView = (RecyclerView) findViewById( R.id.recycler_view);
    recyclerView.setLayoutManager( new LinearLayoutManager( context));

    getWindow().setLayout( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    // Each listed button is routed to this activity's onClick, which tells them apart by identity.
    Interface.setOnClickListener( this, button_new_discount, button_done, button_delete, button_minus, button_plus);
    text_amount.addTextChangedListener( new TextWatcher() {

      @Override
      public void beforeTextChanged( CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged( CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged( Editable s) {
        // Fires on every change to the amount text, including the one load() makes and the ones
        // from the plus and minus buttons.
        CashRegisterSalePosition.this.recalculateFromAmount();
      }
    });

    text_price.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick( View v) {

        // The price field opens the NumberInput screen rather than being typed into; the field
        // itself is handed over through a Parameter id, and onActivityResult recalculates when
        // that screen returns.
        Intent intent = new Intent( context, NumberInput.class);
        String id = Parameter.SetParameter( text_price);
        intent.putExtra( "parameterId", id);
        startActivityForResult( intent, Codes.NUMBERINPUT.intValue());
      }
    });

    text_title.addTextChangedListener( new TextWatcher() {

      @Override
      public void beforeTextChanged( CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged( CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged( Editable s) {

        // Comparing with the stored title keeps load() from saving when it only fills the field
        // with the title already in the record.
        if( !s.toString().equals( CashRegisterSalePosition.this.cashRegisterSalePositionData.getArticleTitle()))
          CashRegisterSalePosition.this.save();
      }
    });

    Bundle parameter = getIntent().getExtras();

    try {

      Object parameterObject = Parameter.GetParameter( parameter);

      // Only a Long is taken as the position id; a missing or other-typed parameter, or a failing
      // database load, ends in the ERROR toast and finish().
      if( parameterObject != null && parameterObject instanceof Long) {

        long pos_id = (long) parameterObject;
        cashRegisterSalePositionData.loadFromDb( context, pos_id);
      } else {

        success = false;
      }
    } catch( Exception e) {

      success = false;
    }

    if( success) {

      try {

        // An exception inside load() is swallowed, so the activity stays open with whatever fields
        // were filled before the failure.
        load();
      } catch( Exception e) {
      }
    }

    if( !success) {

      Toast.makeText( context, "ERROR", Toast.LENGTH_SHORT).show();
      finish();
    }
  }

  private void load() {

    // The amount is written before the title and price, so the amount watcher (and with it
    // recalculateFromAmount) runs while this method is still filling the other fields.
    text_amount.setText( formatter.format( cashRegisterSalePositionData.getAmount()));
    text_title.setText( cashRegisterSalePositionData.getArticleTitle());
    text_price.setText( formatter.format( cashRegisterSalePositionData.getArticlePriceGross()));

    if( cashRegisterSalePositionData.isPercentage()) {

      text_unit.setText( "%");
    } else {

      text_unit.setText( "");
    }

    // A position that is itself a discount cannot receive discounts, so the add button is hidden
    // for it.
    if( cashRegisterSalePositionData.isDiscount()) {

      button_new_discount.setVisibility( Button.GONE);
    } else {

      button_new_discount.setVisibility( Button.VISIBLE);
    }

    loadDiscounts();
  }

  private void loadDiscounts() {

    loadDiscounts( false);
  }

  /**
   * The discounts are always read from the database. With forceReload false a new adapter is built
   * and attached, with callbacks that set changes and reload the list. With true the current
   * adapter is kept and only the sum line is refreshed.
   */
  private void loadDiscounts( boolean forceReload) {

    Vector<CashRegisterSalePositionDiscountData> discounts = CashRegisterSalePositionDiscountData.getSalePositionDiscounts( context, cashRegisterSalePositionData.getId());

    if( !forceReload ) {

      CashRegisterSalePosDiscountsAdapter discountsAdapter = new CashRegisterSalePosDiscountsAdapter( context, discounts, new CashRegisterSalePosDiscountsAdapter.IOnEdit() {
        @Override
        public void onEditItem( CashRegisterSalePositionDiscountData data, int position) {

          CashRegisterSalePosition.this.changes = true;
          CashRegisterSalePosition.this.loadDiscounts();
        }

        @Override
        public void onDeleteItem( CashRegisterSalePositionDiscountData data, int position) {

          data.delete( context);
          CashRegisterSalePosition.this.changes = true;
          CashRegisterSalePosition.this.loadDiscounts();
        }
      });
      recyclerView.setAdapter( discountsAdapter);
    }

    // The displayed sum is the position's own calculated gross price, re-read after every change
    // so it reflects the amount, price and current discounts.
    Double gross = cashRegisterSalePositionData.getCalculatedPriceGross( context, null);
    text_sum.setText( formatter.format( gross));
  }

  private void recalculateFromAmount() {

    try {

      // A save happens only when the parsed text differs from the stored value; for example,
      // stored 2 and text "3" saves amount 3, while text "2" skips the save. Unparsable text is
      // ignored, but the list and sum are reloaded either way.
      if( formatter.parse( text_amount.getText().toString()).doubleValue() != cashRegisterSalePositionData.getAmount()) {

        save();
      }
    } catch( Exception e) {
    }

    loadDiscounts();
  }

  private void recalculateFromPrice() {

    try {

      // Same check as for the amount, applied to the price after NumberInput returns.
      if( formatter.parse( text_price.getText().toString()).doubleValue() != cashRegisterSalePositionData.getArticlePriceGross()) {

        save();
      }
    } catch( Exception e) {
    }

    loadDiscounts();
  }

  /**
   * All three fields are parsed and written together, so one unparsable number aborts the whole
   * save silently and leaves changes unchanged.
   */
  private void save() {

    try {

      Double tmp_amount = formatter.parse( text_amount.getText().toString()).doubleValue();
      Double price = formatter.parse( text_price.getText().toString()).doubleValue();
      String title = text_title.getText().toString();

      cashRegisterSalePositionData.setAmount( tmp_amount);
      cashRegisterSalePositionData.setArticlePriceGross( price);
      cashRegisterSalePositionData.setArticleTitle( title);
      cashRegisterSalePositionData.setLocal( true);
      cashRegisterSalePositionData.save( context);
      changes = true;
    } catch( Exception e) {
    }
  }

  @Override
  public void onClick( View v) {

    Intent intent = new Intent();

    if( v == button_delete) {

      // The position is deleted at once and RESULT_OK is returned whether or not anything else was
      // edited.
      cashRegisterSalePositionData.delete( context);
      setResult(RESULT_OK, intent);
      finish();
    } else if( v == button_done) {

      Log.d( "ICM5", "Button done clicked - changes: " + changes);
      if( changes) {

        setResult(RESULT_OK, intent);
      }

      finish();
    } else if( v == button_new_discount) {

      String id = Parameter.SetParameter( "articles_discount");
      Interface.StartIntent( "catalog", context, id);
    } else if( v == button_plus) {

      // The amount text is parsed with the same formatter that load() writes it with, so grouped
      // or fractional text such as "1.000" or "1,5" is accepted.
      double amount;
      try {
        amount = formatter.parse( text_amount.getText().toString()).doubleValue();
      } catch( ParseException e) {
        return;
      }
      amount = amount + 1;
      // setText already fires the amount watcher, which runs recalculateFromAmount on the new text
      // before the explicit call below.
      text_amount.setText( formatter.format( amount));

      changes = true;
      recalculateFromAmount();
    } else if( v == button_minus) {

      double amount;
      try {
        amount = formatter.parse( text_amount.getText().toString()).doubleValue();
      } catch( ParseException e) {
        return;
      }

      // Math.max clamps fractional amounts at zero; for example, 0.5 becomes 0 rather than -0.5.
      // At 0 the button does nothing.
      if( amount > 0) {

        amount = Math.max( 0, amount - 1);
        text_amount.setText( formatter.format( amount));

        changes = true;
        recalculateFromAmount();
      }
    }
  }

  @Override
  public void onActivityResult( int requestCode, int resultCode, Intent intent) {

    // Result code CATALOG_CHOOSEN with a DataStoreArticle parameter adds that article as a discount of this
    // position. requestCode is not checked.
    if( resultCode == Codes.CATALOG_CHOOSEN) {

      String id = intent.getStringExtra( "parameterId");
      Object objectParameter = Parameter.GetParameter( id);

      if( objectParameter instanceof DataStoreArticle) {

        DataStoreArticle selectedArticle = (DataStoreArticle) objectParameter;
        // The chosen article's full record is looked up by its ID in the CashRegisterArticles
        // store and copied into the new discount, which is linked to this position's id and saved
        // before the list is reloaded.
        JSONObject articleJson = DataStore.get( context, "CashRegisterArticles", "ID", String.valueOf( selectedArticle.getIdForReturn()), true);

        CashRegisterSalePositionDiscountData cashregisterSalePositionDiscount = BaseData.newForDb( CashRegisterSalePositionDiscountData.class);
        cashregisterSalePositionDiscount.setArticle( articleJson);
        cashregisterSalePositionDiscount.setSalePosId( cashRegisterSalePositionData.getId());
        cashregisterSalePositionDiscount.setLocal( true);
        cashregisterSalePositionDiscount.save( context);

        loadDiscounts();
        changes = true;
      }
    } else if( resultCode == Codes.NUMBERINPUT.intValue()) {

      // The branch is chosen by the result code, not the request code; the price text is then
      // compared with the stored price.
      recalculateFromPrice();
    }
  }
}
