/*
 * Forwards navigation and call requests to Interface, both for a service and for a dispo position,
 * so both list types behave alike. The two public call overloads differ only in where they take
 * the two phone numbers from. The private varargs call decides whether to dial directly or to let
 * the user pick.
 */
package at.selteria.icm5.classes;

import android.content.Context;

import at.selteria.icm5.data.ServiceData;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.interfaces.IDispoPositionListAdapterEntry;
import at.selteria.icm5.interfaces.IOnCallback;

import java.util.List;
import java.util.Vector;

/**
 * Navigation zur Adresse und Anruf beim Kunden eines Services oder einer Dispo-Position. Mit zwei
 * Telefonnummern wählt der Benutzer eine aus, ohne Nummer geschieht nichts.
 */
public class OMHelper {

    public static void navigate(Context context, ServiceData service) {
        Interface.Navigate(context, service.getNavAddress());
    }

    public static void navigate(Context context, IDispoPositionListAdapterEntry entry) {
        Interface.Navigate(context, entry.getNavAddress());
    }

    public static void call(Context context, ServiceData service) {
        call(context, service.getCustomerPhone(), service.getCustomerPhone2());
    }

    public static void call(Context context, IDispoPositionListAdapterEntry entry) {
        call(context, entry.getCustomerPhone1(), entry.getCustomerPhone2());
    }

    /**
     * Null and blank numbers are dropped and the rest are trimmed. With none left nothing happens,
     * with one it dials at once, and with two or more a picker opens. Example: " 123 " and " "
     * leave one number, "123", which is dialled directly.
     */
    private static void call(final Context context, String... phones) {
        final List<CharSequence> numbers = new Vector<>();
        for (String phone : phones) {
            if (phone != null && !phone.trim().isEmpty()) numbers.add(phone.trim());
        }
        if (numbers.size() == 1) {
            Interface.Call(context, numbers.get(0).toString());
        } else if (numbers.size() > 1) {
            Interface.OpenSpinner(context, "", numbers.toArray(new CharSequence[0]), new IOnCallback() {
                @Override
                public void onCallback(Object... values) {
                    // The callback's first value is used as an index into numbers, whose order is
                    // the order in which the picker shows them.
                    Interface.Call(context, numbers.get((int) values[0]).toString());
                }
            });
        }
    }
}
