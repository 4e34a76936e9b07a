/*
 * Static helpers for the saved device list and for small UI and string tasks. StringToLEGEE and
 * LEGEEtoString convert a list of LEGEE to and from a single text form, "name/mac/id/domain"
 * records joined by commas. DeleteLEGEEList and AddLEGEEList change the list passed in and return
 * that same list. hexToASCII turns hex digit pairs into characters, and alertCofirm shows a
 * confirm dialog that either button closes.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public final class Utilities {
    private Utilities() {
        // This utility class is not publicly instantiable
    }

    /**
     * An empty or null string gives an empty list. Each record needs at least four '/'-separated
     * parts and an integer domain, or it throws. Fields must not contain ',' or '/', since those
     * characters split records and fields.
     */
    public static List<LEGEE> StringToLEGEE(String LEGEEString) {
        List<LEGEE> LEGEEList = new ArrayList<>();
        String LEGEEArray[];

        if (LEGEEString == null || LEGEEString.length() == 0)
            return LEGEEList;
        else {
            // For example, "a/m1/7/2,b/m2/8/3" gives two entries, the second with name "b" and
            // domain 3.
            LEGEEArray = LEGEEString.split(",");
            for (int i = 0; i < LEGEEArray.length; i++) {
                String DeviceArray[] = LEGEEArray[i].split("/");
                LEGEE l = new LEGEE();
                l.name = DeviceArray[0];
                l.macAddress = DeviceArray[1];
                l.id = DeviceArray[2];
                l.domain = Integer.parseInt(DeviceArray[3]);

                LEGEEList.add(l);
            }
            return LEGEEList;
        }
    }

    public static String LEGEEtoString(List<LEGEE> list) {
        String LEGEEString = "";
        if (list == null || list.size() == 0)
            return LEGEEString;

        for (int i = 0; i < list.size(); i++) {
            LEGEEString = LEGEEString + list.get(i).name + "/";
            LEGEEString = LEGEEString + list.get(i).macAddress + "/";
            LEGEEString = LEGEEString + list.get(i).id + "/";
            LEGEEString = LEGEEString + list.get(i).domain;
            LEGEEString = LEGEEString + ",";
        }
        // Removes the comma left after the last record, so the output parses back with
        // StringToLEGEE.
        return LEGEEString.substring(0, LEGEEString.length() - 1);
    }

    public static ArrayList<LEGEE> DeleteLEGEEList(String name, ArrayList<LEGEE> mDeviceModels) {
        for (int i = 0; i < mDeviceModels.size(); i++) {
            // Only the first entry with a matching name is removed.
            if (mDeviceModels.get(i).getName().equals(name)) {
                mDeviceModels.remove(i);
                break;
            }
        }

        // After any call, even one that removed nothing, the first remaining entry is set active.
        if (mDeviceModels.size() > 0)
            mDeviceModels.get(0).setActivate(true);
        return mDeviceModels;
    }

    public static ArrayList<LEGEE> AddLEGEEList(LEGEE l, ArrayList<LEGEE> mDeviceModels) {

        boolean add = false;
        for (LEGEE cl : mDeviceModels) {
            // The MAC address is the identity check: an entry with a MAC already in the list is
            // not added, even if its name or id differs.
            if (cl.getMacAddress().equals(l.getMacAddress())) {
                add = true;
                break;
            }
        }

        if (add == false)
            mDeviceModels.add(l);

        return mDeviceModels;
    }

    public static String hexToASCII(String hexValue) {
        String str = "";
        String newStr = hexValue.replace(" ", "");
        // Spaces are removed first, and the rest must have an even number of hex digits. For
        // example, "48 00 49" gives "HI", because the "00" pair is skipped.
        for (int i = 0; i < newStr.length(); i += 2) {
            String val = newStr.substring(i, i + 2);
            if(val.equals("00")) {
            }else {
                str += (char) Integer.parseInt(val, 16);
            }

        }
        return str;
    }

    public static void alertCofirm(Context context) {
        // The dialog is final in effect, so both click listeners below can close it.
        Dialog dialogConfirm = new AlertDialog.Builder(context).setView(new EditText(context)).create();
        dialogConfirm.setCanceledOnTouchOutside(false);
        dialogConfirm.show();
        Window window = dialogConfirm.getWindow();
        // This comes after show(), because AlertDialog builds its own content when first shown and
        // would replace a layout set earlier.
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams lp = window.getAttributes();
        // The width is set to fill the screen and the background made transparent, so the look
        // comes only from alert_confirm.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogConfirm.cancel();
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons only cancel the dialog; this one first checks that it is still
                // showing.
                if (dialogConfirm.isShowing())
                    dialogConfirm.cancel();
            }
        });
    }

}
