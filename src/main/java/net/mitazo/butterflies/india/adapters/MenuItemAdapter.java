/*
 * Binds each Hotspot in the list to a two-line row: the name goes on the first line and "region,
 * country" on the second, in a layout that must contain the android.R.id.text1 and text2 views.
 */
package net.mitazo.butterflies.india.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.mitazo.butterflies.india.model.Hotspot;

public class MenuItemAdapter extends ArrayAdapter<Hotspot> {

    private LayoutInflater inflater;
    private int resource;
    private List<Hotspot> items;

    public MenuItemAdapter(Context context, int resource, List<Hotspot> items) {
        super(context, resource, items);
        this.inflater = LayoutInflater.from(context);
        this.resource = resource;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A new row is inflated only when the list has no recycled row to reuse. Passing false for
        // attach leaves adding the row to the list itself.
        if (view == null)
            view = inflater.inflate(resource, parent, false);

        Hotspot hotspot = getItem(position);
        TextView text1 = (TextView) view.findViewById(android.R.id.text1);
        TextView text2 = (TextView) view.findViewById(android.R.id.text2);
        text1.setText(hotspot.getName());
        // For example, a region of "Kerala" and a country of "India" give "Kerala, India".
        text2.setText(String.format("%s, %s", hotspot.getRegion(), 
                hotspot.getCountry()));

        return view;
    }

}
