package at.selteria.icm5.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5DrawerActivity;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.fragments.CashRegisterSaleFragment;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.sync.MultiSyncer;
import at.selteria.icm5.sync.Syncer;

/**
 * Modul "cashregister_pay": der offene Verkauf (CashRegisterSaleFragment) auf eigenem Bildschirm,
 * wenn die Kassa Artikel und Verkauf nicht nebeneinander zeigt. Der Knopf öffnet die Zahlung; ein
 * bezahlter Verkauf wird gesendet und der Bildschirm mit RESULT_OK geschlossen.
 */
public class CashRegisterSale extends F5DrawerActivity implements View.OnClickListener {

    private static final String MODULE_NAME = "cashregister_pay";

    private CashRegisterSaleFragment saleFragment;
    private FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setModule(MODULE_NAME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cashregistersale);
        loadDrawerToggle(MODULE_NAME);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.hide();
        fab.setOnClickListener(this);

        saleFragment = CashRegisterSaleFragment.newInstance(false);
        // Das Fragment zeigt den Knopf nur, wenn der Verkauf Positionen hat
        saleFragment.handleResult = new F5Fragment.IFragmentResult() {
            @Override
            public void sendResult(Integer integer, Object... objects) {
                if (integer == Codes.HIDEFAB) {
                    fab.hide();
                } else if (integer == Codes.SHOWFAB) {
                    fab.show();
                }
            }
        };
        getSupportFragmentManager().beginTransaction().replace(R.id.layout_cashregistersale, saleFragment, "sale").commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        if (v == fab) {
            saleFragment.SendAction(Codes.CASHREGISTER_PAY);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Codes.CASHREGISTER_PAY && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            MultiSyncer.SyncCashRegister(getContext(), false, false, new Syncer.OnCallback() {
                @Override
                public void onCallback(F5Return ret) {
                    finish();
                }
            });
        } else {
            saleFragment.SendAction(Codes.REFRESHLIST);
        }
    }
}
