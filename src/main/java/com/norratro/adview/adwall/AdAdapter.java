/*
 * Binds a list of AdData items to the rows of a ListView. Each row is inflated from the layout id
 * given to the constructor, or reused when the list hands back a recycled view. The row's image,
 * title, description and payout views are then filled from the item at the same position.
 */
package com.norratro.adview.adwall;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsanix.vividruntime.launcher.ViewIds;

import java.util.List;

public final class AdAdapter extends ArrayAdapter {
    private LayoutInflater inflater;
    private int layoutId;
    private int adwallType;
    private List items;
    
    public AdAdapter(Context context, int layoutId, List objects, int adType){
        super(context, layoutId, objects); 
        this.layoutId = layoutId;// 再利用レイアウト指定
        this.items = objects;
        this.adwallType = adType;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
    }
     
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // A recycled row already contains the child views looked up below, so only a fresh row is
        // inflated. Inflating with a null parent means the layout's root layout params are not
        // applied.
        if ( null != convertView) {
            view = convertView;
        } else {
            view = inflater.inflate(this.layoutId, null);
        }
        // Every element must implement AdData. Any other type fails this cast with a
        // ClassCastException.
        AdData dto = (AdData)items.get(position);
        
        ImageView image = (ImageView)view.findViewById(ViewIds.adImage);
        image.setImageBitmap(dto.getImage());
        TextView title = (TextView)view.findViewById(ViewIds.adTitle);
        title.setText(dto.getTitle());
        TextView description = (TextView)view.findViewById(ViewIds.adDescription);
        description.setText(dto.getDescription());
        TextView payout = (TextView)view.findViewById(ViewIds.adPayout);
        payout.setText(dto.getPayout());
        return view;
    }
}
