package com.miverel.esafemepro.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.models.Item;
import com.miverel.esafemepro.models.StringView;

import java.util.List;

/**
 * Liste des éléments du menu : image, titre et descripteur de chaque élément
 */
public class ItemArrayAdapter extends ArrayAdapter<Item> {

    public ItemArrayAdapter(Context context, List<Item> items) {
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_row, parent, false);
        }
        Item item = getItem(position);

        ImageView image = convertView.findViewById(R.id.iv_image);
        image.setImageDrawable(item.getImage());
        image.setVisibility(item.getImage() != null ? View.VISIBLE : View.GONE);
        setText(convertView.findViewById(R.id.tv_title), item.getTitle());
        setText(convertView.findViewById(R.id.tv_descriptor), item.getDescriptor());

        // 20 pendant la suspension de l'élément, 255 sinon
        convertView.setAlpha(item.getAlpha() / 255f);
        return convertView;
    }

    private void setText(TextView textView, StringView stringView) {
        if (stringView == null) {
            textView.setVisibility(View.GONE);
            return;
        }
        textView.setVisibility(View.VISIBLE);
        textView.setText(stringView.getText());
        textView.setTextColor(stringView.getColor());
    }
}
