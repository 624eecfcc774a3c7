/*
 * Supplies an AdapterView with one row per CharactersM, each row showing that entry's character
 * text. getCount and getView read the list given to the constructor. Rows are reused through a
 * ViewHolder kept in each view's tag, so findViewById runs only when a row is first inflated.
 */
package com.melvatia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvatia.R;
import com.melvatia.model.CharactersM;

import java.util.List;

public class CharacterAdapter extends BaseAdapter
{
    Context context;
    /**
     * Held by reference and not copied, so getCount and getView always read the caller's current
     * list.
     */
    List<CharactersM> charactersMS;

    public CharacterAdapter(Context context, List<CharactersM> charactersMS)
    {
        this.context = context;
        this.charactersMS = charactersMS;
    }

    @Override
    public int getCount()
    {
        return charactersMS.size();
    }

    @Override
    public Object getItem(int position)
    {
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        // The row position is also used as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        // A null convertView means no row is free to recycle, so a new row is inflated and its
        // holder is attached with setTag. Otherwise the holder stored earlier is read back.
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing parent with attachToRoot false applies the XML layout params and leaves
            // attaching the row to the list.
            convertView = inflater.inflate(R.layout.list_item_characters, parent, false);

            holder = new ViewHolder();
            holder.tv_character = (TextView) convertView.findViewById(R.id.tv_character);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        CharactersM charactersM = charactersMS.get(position);

        holder.tv_character.setText(charactersM.getCharacter());

        return convertView;
    }

    /**
     * Caches the row's TextView so recycled rows skip the lookup.
     */
    public static class ViewHolder
    {
        TextView tv_character;
    }

}
