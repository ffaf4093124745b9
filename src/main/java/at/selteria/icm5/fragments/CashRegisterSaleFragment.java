/*
 * Shows the positions of the open cash register sale with net, tax and gross totals, and deletes
 * that sale when it stays open too long. refreshList reads the open sale and its positions from
 * the database, switches between an empty view and the sale view, and tells the host whether to
 * show the pay button. A shared scheduled executor is created in onCreate, given a task in
 * onResume and shut down in onPause; its task ticks once a minute. After more than SALE_TIMEOUT
 * ticks with a sale open, deleteOpenSale removes the positions and the sale. Host requests arrive
 * through SendAction, either to redraw or to open the pay screen.
 */
package at.selteria.icm5.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.selteria.icm5.R;
import at.selteria.icm5.activities.CashRegisterSalePay;
import at.selteria.icm5.activities.CashRegisterSalePosition;
import at.selteria.icm5.adapters.CashRegisterSalePositionsAdapter;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.data.CashRegisterSaleData;
import at.selteria.icm5.data.CashRegisterSalePositionData;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;

import java.text.NumberFormat;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CashRegisterSaleFragment extends F5Fragment
    implements View.OnClickListener {

private RecyclerView recyclerView;
private boolean sideBySide = false;
private TextView text_sum_gross, text_tax, text_sum_net;
private LinearLayout layout_empty, layout_sale;
private CashRegisterSaleData openedSale;
private NumberFormat formatter = NumberFormat.getCurrencyInstance();
/**
 * Static, so all instances share one executor. startTimer replaces it, and onPause shuts it down,
 * after which scheduling on it is rejected and onResume builds a new one.
 */
private static ScheduledExecutorService scheduleTaskExecutor;
/**
 * Compared against minutes_ran, which counts one-minute ticks while a sale is open.
 */
private static int SALE_TIMEOUT = 10; //in minuten
/**
 * Ticks counted since the last creation, pause or deletion; it is reset in onCreate, onPause and
 * after each deletion.
 */
private int minutes_ran = 0;

public static CashRegisterSaleFragment newInstance(boolean sideBySide) {
    CashRegisterSaleFragment fragment = new CashRegisterSaleFragment();
    Bundle args = new Bundle();
    args.putBoolean("sideBySide", sideBySide);
    fragment.setArguments(args);
    return fragment;
}

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
        sideBySide = savedInstanceState.getBoolean("sideBySide", false);
    } else
        sideBySide = Functions.getSharedBoolean(getContext(), "sideBySide", false);
    //zaehler auf 0 setzen
    minutes_ran = 0;
    //start timer
    startTimer();
}

/**
 * Shuts down any executor left from an earlier instance, dropping its scheduled ticks, and creates
 * a new empty pool; nothing is scheduled until onResume.
 */
protected static void startTimer() {
    if (scheduleTaskExecutor != null)
        scheduleTaskExecutor.shutdownNow();
    scheduleTaskExecutor = Executors.newScheduledThreadPool(5);


}
@Override
public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("sideBySide", sideBySide);
}

@Override
public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    if (savedInstanceState != null) {
        sideBySide = savedInstanceState.getBoolean("sideBySide", false);
    } else
        sideBySide = Functions.getSharedBoolean(getContext(), "sideBySide", false);
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_cashregistersale, container, false);
    recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    text_sum_gross = (TextView) rootView.findViewById(R.id.text_sum_gross);
    text_tax = (TextView) rootView.findViewById(R.id.text_tax);
    text_sum_net = (TextView) rootView.findViewById(R.id.text_sum_net);
    layout_empty = (LinearLayout) rootView.findViewById(R.id.layout_empty);
    layout_sale = (LinearLayout) rootView.findViewById(R.id.layout_sale);
    refreshList();
    return rootView;
}

/**
 * Positions of all types are loaded. With no context nothing changes; with no open sale or no
 * positions the empty view is shown and Codes.HIDEFAB is sent, otherwise the sale view is shown
 * and Codes.SHOWFAB is sent. The adapter is rebuilt on each call, even when the list is empty.
 */
private void refreshList() {
    // ToDO: Bei Datumsunterschied offene Vorgaenge ersatzlos loeschen!!!
    Vector<CashRegisterSalePositionData> openedSalePos = new Vector<>();
    if (getContext() != null) {
        openedSale = CashRegisterSaleData.getOpenedSale(getContext());
        if (openedSale != null)
            openedSalePos = CashRegisterSalePositionData.getSalePositions(getContext(), openedSale.getId(), CashRegisterSalePositionData.PositionTypes.ALL.getNumVal());
        if (openedSalePos.size() > 0) {
            layout_empty.setVisibility(View.GONE);
            layout_sale.setVisibility(View.VISIBLE);
            SendResult(Codes.SHOWFAB);
        } else {
            layout_empty.setVisibility(View.VISIBLE);
            layout_sale.setVisibility(View.GONE);
            SendResult(Codes.HIDEFAB);
        }

        // Opening a position passes its id through Parameter and starts the editor from this
        // fragment, so the result comes back to this fragment under Codes.CASHREGISTER_EDITPOS.
        final CashRegisterSalePositionsAdapter adapter = new CashRegisterSalePositionsAdapter(getContext(), openedSalePos, new CashRegisterSalePositionsAdapter.IOnClick() {
            @Override
            public void onItemClicked(CashRegisterSalePositionData data, int position) {
                Intent intent = new Intent(getContext(), CashRegisterSalePosition.class);
                intent.putExtra("parameterId", Parameter.SetParameter(data.getId()));
                startActivityForResult(intent, Codes.CASHREGISTER_EDITPOS.intValue());
            }
        });
        recyclerView.setAdapter(adapter);
        // Totals are recalculated from the positions just read, and tax is shown as gross minus
        // net: gross 12.00 and net 10.00 show a tax of 2.00. The formatter uses the device's
        // currency with exactly two decimals.
        if (openedSale != null && openedSalePos.size() > 0) {
            openedSale.recalculate(getContext(), openedSalePos);
            double sumGross = openedSale.getSumGross();
            double sumNet = openedSale.getSumNet();
            formatter.setMaximumFractionDigits(2);
            formatter.setMinimumFractionDigits(2);
            text_sum_net.setText(formatter.format(sumNet));
            text_tax.setText(formatter.format((sumGross - sumNet)));
            text_sum_gross.setText(formatter.format(sumGross));
        }
    }
}

@Override
public void SendAction(Integer action, Object... data) {
    if (action == Codes.REFRESHLIST) {
        refreshList();
    } else if (action == Codes.CASHREGISTER_PAY) {
        // The pay screen is started from the hosting activity, not the fragment, so its result is
        // delivered to the activity under Codes.CASHREGISTER_PAY; with no open sale nothing
        // happens.
        if (openedSale != null) {
            Intent intent = new Intent(getContext(), CashRegisterSalePay.class);
            intent.putExtra("parameterId", Parameter.SetParameter(openedSale.getId()));
            getActivity().startActivityForResult(intent, Codes.CASHREGISTER_PAY.intValue());
        }
    }
}

@Override
public void onClick(View view) {
}

/**
 * Positions are deleted before the sale itself, then the view is redrawn and a timeout message is
 * shown; with no open sale only a log line is written.
 */
private void deleteOpenSale(){
    Log.d("ICM5", "check for OpenSale!");
    if (openedSale != null) {
        Vector<CashRegisterSalePositionData> openedSalePos = new Vector<>();
        openedSalePos = CashRegisterSalePositionData.getSalePositions(getContext(), openedSale.getId(),
                CashRegisterSalePositionData.PositionTypes.ALL.getNumVal());
        if(openedSalePos.size()> 0){
            Log.d("ICM5", "# Positions: "+ openedSalePos.size());
            for(CashRegisterSalePositionData data : openedSalePos)
                data.delete(getContext()); //die Positionen
        }
        openedSale.delete(getContext());
        Log.d("ICM5", "openSale deleted");
        refreshList();
        Toast.makeText(getContext(), getResources().getString(R.string.cashregister_sale_timeout), Toast.LENGTH_LONG).show();
    }else
        Log.d("ICM5", "no open Sale");
}
/**
 * The task runs at once and then repeats every minute, each run moving to the UI thread. Counting
 * the immediate first run, minutes_ran reaches 11 on the run about ten minutes after resume, which
 * exceeds a SALE_TIMEOUT of 10 and deletes the sale.
 */
@Override
public void onResume() {
    super.onResume();
    //offenen Vorgang nach SALE_TIMEOUT Minuten loeschen
    try {
        if (scheduleTaskExecutor != null) {
            scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                // Ticks count only while a sale is open, as last read by
                                // refreshList.
                                if (openedSale != null) {
                                    minutes_ran = minutes_ran + 1;
                                    Log.d("ICM5", minutes_ran + " already waited - Timeout: " + SALE_TIMEOUT);
                                    if (minutes_ran > SALE_TIMEOUT) {
                                        deleteOpenSale();
                                        minutes_ran = 0;
                                    }
                                }
                            }catch (Exception ex){
                                Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }

                    });
                }
            }, 0, 1, TimeUnit.MINUTES);
        }
    }catch (Exception ex){
        // After onPause the executor is shut down, so scheduling on it is rejected with an
        // exception. This branch then creates a new pool and schedules the same one-minute task on
        // it.
        try{
            scheduleTaskExecutor = Executors.newScheduledThreadPool(5);
            scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                if (openedSale != null) {
                                    minutes_ran = minutes_ran + 1;
                                    Log.d("ICM5", minutes_ran + " already waited - Timeout: " + SALE_TIMEOUT);
                                    if (minutes_ran > SALE_TIMEOUT) {
                                        deleteOpenSale();
                                        minutes_ran = 0;
                                    }
                                }
                            }catch (Exception ex){
                                Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }

                    });
                }
            }, 0, 1, TimeUnit.MINUTES);
        }catch (Exception E){

        }
    }

}

/**
 * Stops all ticks and resets the count, so time spent in the background does not count toward the
 * timeout and each resume starts from zero.
 */
@Override
public void onPause() {
    super.onPause();
    if (scheduleTaskExecutor != null) {
        scheduleTaskExecutor.shutdownNow();
        minutes_ran = 0;
    }

}
}
