/*
 * Adapts a list of TagItem objects for a list view, with each row showing only the item's name as
 * a single line of text.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import tags.TagItem;

/**
 * Shows each tag by its name.
 */
public class TagAdapter extends ArrayAdapter<TagItem> {

    public TagAdapter(Context context, int resource, List<TagItem> tags) {
        super(context, resource, tags);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. Otherwise the platform's simple_list_item_1 is
        // inflated, and its root is a TextView, which makes the cast hold. Inflating with
        // attachToRoot false leaves attaching the row to the list.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
        view.setText(getItem(position).getName());
        return view;
    }
}
