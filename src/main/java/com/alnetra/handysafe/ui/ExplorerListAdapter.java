/*
 * Shows the same folder contents, with the same observation and navigation, as ExplorerAdapter,
 * but draws them as list rows instead of grid cells; only getView differs.
 */
package com.alnetra.handysafe.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnetra.handysafe.R;
import com.alnetra.handysafe.model.MFolder;
import com.alnetra.handysafe.model.MItem;

import java.util.ArrayList;

public class ExplorerListAdapter extends ExplorerAdapter {

    ExplorerListAdapter(int aFolderId, ExplorerActivity aActivity) {
        super(aFolderId, aActivity);
    }

    /**
     * Inflates the select_folder row layout and, unlike the grid version, sets no fixed layout
     * size. The icon comes from the folder or card icon map according to the item's type; after
     * unBind() a row is returned unfilled.
     */
    public View getView(int aIndex, View aConvertView, ViewGroup aParent) {

        View res = aConvertView;
        ArrayList<MItem> items = mItems;

        if(res == null) {
            res = mInflater.inflate(R.layout.select_folder, null);
        }

        if(items != null){
            TextView tw = (TextView)res.findViewById(R.id.text1);
            
            ImageView imageView = (ImageView)res.findViewById(R.id.icon);
            if (items.get(aIndex) instanceof MFolder) {
                imageView.setImageResource(IconsMap.getFolderIcon(items.get(aIndex).IconId()));
            }else{
                imageView.setImageResource(IconsMap.getCardIcon(items.get(aIndex).IconId()));
            }
            
            tw.setText(items.get(aIndex).Name());
        }
        return res;
    }
}
