package com.welvalix.smarthome.core.classes;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.welvalix.smarthome.core.adapters.SimpleObjAdapter;

/**
 * Bottom list of menu items. Items whose value is Boolean.TRUE are hidden. A tap calls
 * listener.onItemClick(item, value); the caller dismisses the menu. Holds a PopupWindow rather
 * than extending it, because showAtLocation(View, ...) would be ambiguous with the hidden
 * showAtLocation(IBinder, ...).
 */
public class RsPopupMenu {
    private PopupWindow popupWindow;

    public RsPopupMenu(Context ctx, int id, SimpleObjList items, final MenuItemListener listener, final Object value) {
        final SimpleObjList menus = new SimpleObjList();
        for (int i = 0; i < items.size(); i++) {
            if (!Boolean.TRUE.equals(items.get(i).getValue())) {
                menus.add(items.get(i));
            }
        }
        ListView listView = new ListView(ctx);
        listView.setAdapter(new SimpleObjAdapter(ctx, menus));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                listener.onItemClick(menus.get(position), value);
            }
        });
        popupWindow = new PopupWindow(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        popupWindow.showAtLocation(parent, gravity, x, y);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }
}
