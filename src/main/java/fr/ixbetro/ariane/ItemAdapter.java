/*
 * Turns Item objects into list rows for ItemActivity. A "choixTournee" mode uses the plain route
 * row; any other mode uses the delivery row, whose info and guide icons call back into onClick
 * with the row position stored as the view's tag. Each bound row is animated according to whether
 * the list is moving forward or back, tracked by lastPosition.
 */
package fr.ixbetro.ariane;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ItemAdapter extends ArrayAdapter<Item> implements View.OnClickListener{

    private ArrayList<Item> items;
    private int lastPosition = -1;
    private String mMode;
    Context mContext;

    public ItemAdapter(ArrayList<Item> data, String pMode, Context context) {
        super(context, R.layout.row_item_tournee, data);
        this.items = data;
        this.mMode = pMode;
        this.mContext=context;
    }

    @Override
    public void onClick(View v) {

        // Both buttons need the item's gps to be non-null, since it is split before the clicked id
        // is checked.
        int position=(Integer) v.getTag();
        Item item = getItem(position);
        String[] gps = item.gps.split(", ");

        Log.i("ItemAdapter","click sur une vue");
        switch (v.getId())
        {
            case R.id.info:
                Intent web = new Intent(mContext, WebActivity.class);
                web.putExtra("url", item.url);
                mContext.startActivity(web);
                break;
            case R.id.guideMe:
                double lat = 0., lon = 0.;
                if (gps.length > 1) {
                    lat = Double.parseDouble(gps[0]);
                    lon = Double.parseDouble(gps[1]);
                }
                // Uses MainActivity's context instead of mContext and passes true, unlike a tap on
                // the row itself.
                MainActivity.ws.setStarded(item.id, lat, lon, MainActivity.getCtx(), true);
        }
    }

    private static class ViewHolder {
        TextView vTitre;
        TextView vContenu;
        ImageView vGuideMe;
        ImageView vInfo;
        RelativeLayout vRow;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Item item = getItem(position);
        ViewHolder viewHolder;

        // The ViewHolder caches view lookups; a recycled row already carries one, and since the
        // mode never changes for an adapter, the cached icons match the layout.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());

            if(mMode.equals("choixTournee")) {
                convertView = inflater.inflate(R.layout.row_item_tournee, parent, false);
            }else{
                convertView = inflater.inflate(R.layout.row_item, parent, false);
                viewHolder.vInfo = convertView.findViewById(R.id.info);
                viewHolder.vGuideMe = convertView.findViewById(R.id.guideMe);
            }

            viewHolder.vTitre = convertView.findViewById(R.id.titre);
            viewHolder.vContenu = convertView.findViewById(R.id.contenu);
            viewHolder.vRow = convertView.findViewById(R.id.rowItem);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A position past the last one bound slides up from the bottom, otherwise down from the
        // top: after binding 5, binding 6 slides up and binding 4 slides down; the first row, 0,
        // is past -1.
        Animation animation = AnimationUtils.loadAnimation(mContext, (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
        convertView.startAnimation(animation);
        lastPosition = position;

        viewHolder.vTitre.setText(item.titre);
        viewHolder.vContenu.setText(item.contenu);
        // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException on
        // text it cannot read.
        viewHolder.vRow.setBackgroundColor(Color.parseColor(item.couleur));

        if(!mMode.equals("choixTournee")) {
            viewHolder.vInfo.setOnClickListener(this);
            // The tags are rewritten on every bind, so a recycled row reports its current
            // position, not the one it was created for.
            viewHolder.vInfo.setTag(position);

            viewHolder.vGuideMe.setOnClickListener(this);
            viewHolder.vGuideMe.setTag(position);
        }
        return convertView;
    }
}
