/*
 * Handles sale-wide special functions: the customer name, the sale's discount positions, and the
 * subtotal and sum display. onCreate loads the sale whose Long id came in through Parameter, and
 * load() fills the customer, the totals and the list of positions of type DISCOUNTS. A discount
 * article chosen in the catalog becomes a new discount position of the sale. Done saves a changed
 * customer name and, if anything changed, recalculates the sale and returns the customer name with
 * RESULT_OK.
 */
package at.selteria.icm5.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import at.selteria.icm5.adapters.CashRegisterSaleExtraPosAdapter;
import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.data.CashRegisterSaleData;
import at.selteria.icm5.data.CashRegisterSalePositionData;
import at.selteria.icm5.data.DataStore;
import at.selteria.icm5.data.DataStoreArticle;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;

import java.text.NumberFormat;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class CashRegisterSpecialFunctions extends Activity implements View.OnClickListener{

    private Context context;
    /**
     * The sale being edited; filled from the database in onCreate and shared by every later
     * method.
     */
    private CashRegisterSaleData cashRegisterSaleData = new CashRegisterSaleData();
    private EditText text_customer;
    private TextView text_sum;
    private TextView text_subtotal;
    private TextView text_amount;
    private ImageButton button_delete;
    private ImageButton button_minus;
    private ImageButton button_plus;
    private Button button_new_discount;
    private RecyclerView recyclerView;
    private Button button_done;
    /**
     * Set by position edits and deletes, amount steps and newly added discounts; together with the
     * result of save() it decides whether Done recalculates and returns a result.
     */
    private boolean changes = false;
    private NumberFormat formatter = NumberFormat.getNumberInstance();


    @Override
    protected void onCreate( Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        boolean success = true;
        requestWindowFeature( Window.FEATURE_NO_TITLE);
        setContentView( R.layout.activity_cashregisterspecialfunctions);

        context = this;

        text_customer = (EditText) findViewById( R.id.text_customer);
        text_sum = (TextView) findViewById( R.id.text_sum);
        text_subtotal = (TextView) findViewById( R.id.text_subtotal);
        text_amount = (TextView) findViewById( R.id.text_amount);
        button_delete = (ImageButton) findViewById( R.id.button_delete);
        button_minus = (ImageButton) findViewById( R.id.button_minus);
        button_plus = (ImageButton) findViewById( R.id.button_plus);
        button_new_discount = (Button) findViewById( R.id.btn_new_discount);
        button_done = (Button) findViewById( R.id.btn_done);
        recyclerView = (RecyclerView) findViewById( R.id.recycler_view);
        recyclerView.setLayoutManager( new LinearLayoutManager( context));

        // The add-discount button is hidden from the start, so its onClick branch cannot be
        // reached from this screen; onActivityResult still handles a catalog result.
        button_new_discount.setVisibility( Button.GONE);

        getWindow().setLayout( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Interface.setOnClickListener( this, button_new_discount, button_done, button_delete, button_minus, button_plus);

        Bundle parameter = getIntent().getExtras();

        try {

            Object parameterObject = Parameter.GetParameter( parameter);

            // Only a Long is taken as the sale id; anything else, or a failing database load, ends
            // in the ERROR toast and finish().
            if( parameterObject != null && parameterObject instanceof Long) {

                long saleId = (long) parameterObject;
                cashRegisterSaleData.loadFromDb( context, saleId);
            } else {

                success = false;
            }
        } catch( Exception e) {

            success = false;
        }

        if( success) {

            try {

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

        text_customer.setText( cashRegisterSaleData.getCustomer());
        // Subtotal and sum both show getSumGross of the loaded sale, so they agree until
        // recalculateAmounts reloads them after a recalculation.
        text_subtotal.setText( formatter.format( cashRegisterSaleData.getSumGross()));

        loadDiscountPositions();
        text_sum.setText( formatter.format( cashRegisterSaleData.getSumGross()));
    }

    public void loadDiscountPositions() {

        // Only positions of the DISCOUNTS type are listed. A new adapter is built on each call,
        // and its callbacks set changes and call this method again.
        Vector<CashRegisterSalePositionData> salePositions = CashRegisterSalePositionData.getSalePositions( context, cashRegisterSaleData.getId(), CashRegisterSalePositionData.PositionTypes.DISCOUNTS.getNumVal());
        CashRegisterSaleExtraPosAdapter salePositionsAdapter = new CashRegisterSaleExtraPosAdapter( context, salePositions, new CashRegisterSaleExtraPosAdapter.IOnEdit() {
            @Override
            public void onEditItem( CashRegisterSalePositionData data, int position) {

                CashRegisterSpecialFunctions.this.changes = true;
                CashRegisterSpecialFunctions.this.loadDiscountPositions();
            }

            @Override
            public void onDeleteItem( CashRegisterSalePositionData data, int position) {

                // Deleting changes the sale's sums, so Done reports a result.
                data.delete( context);
                CashRegisterSpecialFunctions.this.changes = true;
                CashRegisterSpecialFunctions.this.loadDiscountPositions();
            }
        });
        recyclerView.setAdapter( salePositionsAdapter);
    }

    private boolean save() {

        String newCustomerName = text_customer.getText().toString();
        String noCustomerAssigned = getResources().getString( R.string.cashregister_no_customer_assigned);

        // Nothing is written when the name is unchanged or is the "no customer assigned"
        // placeholder text. For example, a field showing that placeholder for a sale without a
        // customer does not store the placeholder as a name.
        if( newCustomerName.equals( cashRegisterSaleData.getCustomer()) || newCustomerName.equals(noCustomerAssigned)) {

            return false;
        }

        cashRegisterSaleData.setCustomer( newCustomerName);
        cashRegisterSaleData.setLocal( true);
        cashRegisterSaleData.save( context);

        return true;
    }

    /**
     * The sale is recalculated and reloaded. If the recalculation fails, the exception is dropped,
     * but the discount list is still rebuilt; on success it is rebuilt twice, once inside load().
     */
    private void recalculateAmounts() {

        try {

            cashRegisterSaleData.recalculate( context, null);
            load();
        } catch( Exception e) {
        }

        loadDiscountPositions();
    }

    @Override
    public void onClick( View v) {

        Intent intent = new Intent();

        if( v == button_delete) {

            // Sets RESULT_OK and closes without deleting or saving anything on the sale.
            setResult(RESULT_OK, intent);
            finish();
        } else if( v == button_done) {

            Log.d( "ICM5", "Button done clicked - changes: " + changes);
            // save() always runs, so an edited customer name is written; the sums are recalculated
            // with the current discount positions before the result goes back.
            if( save() || changes) {

                cashRegisterSaleData.recalculate( context, null);
                // The caller gets the customer name back in the "customer" extra, whether it was
                // just saved or unchanged.
                intent.putExtra( "customer", cashRegisterSaleData.getCustomer());
                setResult(RESULT_OK, intent);
            }

            finish();
        } else if( v == button_new_discount) {

            String id = Parameter.SetParameter( "articles_discount");
            Interface.StartIntent( "catalog", context, id);
        } else if( v == button_plus) {

            // This amount is a whole number parsed with Integer.parseInt, unlike the
            // locale-formatted amounts elsewhere.
            int amount = Integer.parseInt( text_amount.getText().toString());
            amount = amount + 1;
            text_amount.setText( String.valueOf( amount));

            changes = true;
            recalculateAmounts();
        } else if( v == button_minus) {

            int amount = Integer.parseInt( text_amount.getText().toString());

            // The minus step stops at zero; at 0 the button does nothing.
            if( amount > 0) {

                amount = amount - 1;
                text_amount.setText( String.valueOf( amount));

                changes = true;
                recalculateAmounts();
            }
        }
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent intent) {

        if( resultCode == Codes.CATALOG_CHOOSEN) {

            String id = intent.getStringExtra( "parameterId");
            Object objectParameter = Parameter.GetParameter( id);

            if( objectParameter instanceof DataStoreArticle) {

                DataStoreArticle selectedArticle = (DataStoreArticle) objectParameter;
                // The chosen article's record is looked up by its ID in the CashRegisterArticles
                // store and copied into a new sale position marked as a discount with 0 % tax.
                JSONObject articleJson = DataStore.get( context, "CashRegisterArticles", "ID", String.valueOf( selectedArticle.getIdForReturn()), true);

                CashRegisterSalePositionData salePositionData = BaseData.newForDb( CashRegisterSalePositionData.class);
                salePositionData.setArticle( articleJson);
                salePositionData.setSaleId( cashRegisterSaleData.getId());
                salePositionData.setIsDiscount( true);
                salePositionData.setTaxPercent( 0.0);
                try {

                    // The position's amount takes the article's PRICE value; for example, PRICE
                    // 5.0 gives amount 5.0, and a record without PRICE gives 1.0.
                    salePositionData.setAmount( articleJson.getDouble( "PRICE"));
                } catch( JSONException je) {

                    salePositionData.setAmount( 1.0);
                }
                salePositionData.setLocal( true);
                salePositionData.save( context);

                changes = true;
                loadDiscountPositions();
            }
        }
    }
}
