/*
 * Binds each MenuItem to a row inflated from a layout looked up by name, setting its title and an
 * optional icon. Its owner GameMenuDialog supplies the dark-text choice, read on every bind.
 */
package com.norratro.sns;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norratro.core.ResourceResolver;
import com.norratro.utils.android.Logger2;

import java.util.ArrayList;

final class MenuItemAdapter extends ArrayAdapter {

    /**
     * items
     */
    private ArrayList items;

    final GameMenuDialog owner;

    /**
     * construct
     * @param owner   menu dialog
     * @param context Context object
     * @param objects items
     */
    public MenuItemAdapter(GameMenuDialog owner, Context context, ArrayList objects) {

        // The same layout id goes to ArrayAdapter and is used again in getView, which inflates
        // rows itself instead of using the superclass view.
        super(context, ResourceResolver.getInstance().getId("layout", "ggee_list_dialog_title_icon"), objects);
        this.owner = owner;
        // The same list given to the superclass, kept so getView can read the MenuItem at each
        // position.
        items = objects;
    }

    /**
     * getView
     *
     * @see android.widget.ArrayAdapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     **/
    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {

        View view = convertView;

        // A recycled row is reused as it is, so every field bound below is set again on each call.
        if (null == view) {
            LayoutInflater inflater = (LayoutInflater)getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(
                ResourceResolver.getInstance().getId("layout", "ggee_list_dialog_title_icon"), null);
        }

        try {
            TextView textView = (TextView)
                view.findViewById(ResourceResolver.getInstance().getId("id", "ggee_id_list_dialog_title"));

            ImageView icon = (ImageView)
                view.findViewById(ResourceResolver.getInstance().getId("id", "ggee_id_list_dialog_icon"));

            MenuItem item = (MenuItem)items.get(position);

            // getTitleId is a string resource id, so setText resolves the text from resources
            // rather than showing the number.
            textView.setText(item.getTitleId());

            // Dialog Text Color
            if( owner.darkText ){
            	// Only forces black; when darkText is false the layout's own text color applies.
            	textView.setTextColor(Color.BLACK);
            }

            // Icon id 0 hides the image. VISIBLE is set again in the other branch because a
            // recycled row may have been hidden earlier.
            if (0 == item.getIconId()) {
                icon.setVisibility(View.GONE);
            } else {
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(item.getIconId());
            }

        } catch (Exception e) {
            // If a view or item lookup fails, the row is still returned, possibly with old or
            // empty content.
            Logger2.error("getView error", e);
        }

        return view;
    }

}
