/*
 * Binds DrawerItem entries to rows built from the layout passed to the constructor, reusing a
 * recycled row when the list supplies one.
 */
package com.selrifen.v5.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrifen.v5.R;
import com.selrifen.v5.model.DrawerItem;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The account browser's drawer: each item's name and image.
 */
public class CustomDrawerAdapter extends ArrayAdapter<DrawerItem> {
    private final int layoutResID;
    private final Picasso picasso;

    public CustomDrawerAdapter(Context context, int layoutResourceID, List<DrawerItem> listItems, Picasso picasso) {
        super(context, layoutResourceID, listItems);
        this.layoutResID = layoutResourceID;
        this.picasso = picasso;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflated with attach false so the list view adds the row itself.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutResID, parent, false);
        DrawerItem item = getItem(position);
        ((TextView) view.findViewById(R.id.drawer_itemName)).setText(item.getItemName());
        ImageView icon = view.findViewById(R.id.drawer_icon);
        // TextUtils.isEmpty is true for both null and "", so an item without an image shows the
        // avatar. A URL that fails to load also ends on the avatar through error().
        if (TextUtils.isEmpty(item.getImage())) {
            icon.setImageResource(R.drawable.avatar);
        } else {
            picasso.load(item.getImage()).placeholder(R.drawable.avatar).error(R.drawable.avatar).into(icon);
        }
        return view;
    }
}
