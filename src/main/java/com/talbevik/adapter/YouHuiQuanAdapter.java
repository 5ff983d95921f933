/*
 * Shows coupons from an org.json array, one row per entry with its amount, a title and a validity
 * line built from string resources, and a description. The array comes in at construction and can
 * be swapped with setData; getItem and getItemId return no row data.
 */
package com.talbevik.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talbevik.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams") public class YouHuiQuanAdapter extends BaseAdapter
{
    private static final String TAG = "YouHuiQuanAdapter";

    private JSONArray mJsonArray;

    private LayoutInflater mInflater;

    private Context mContext;

    public YouHuiQuanAdapter(Context context, JSONArray jsonArray)
    {
        mContext = context;
        mJsonArray = jsonArray;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Replaces the array without notifying, so the caller has to refresh the list.
     */
    public void setData(JSONArray jsonArray)
    {
        mJsonArray = jsonArray;
    }

    @Override public int getCount()
    {
        // The array must be non-null, since its length is read directly.
        return mJsonArray.length();
    }

    @Override public Object getItem(int position)
    {
        return null;
    }

    @Override public long getItemId(int position)
    {
        return 0;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent)
    {
        ItemView itemView = null;
        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.item_youhuiquan, null);
            itemView = new ItemView();
            itemView.tv_money = (TextView) convertView.findViewById(R.id.tv_money);
            itemView.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            itemView.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
            itemView.tv_desc = (TextView) convertView.findViewById(R.id.tv_desc);
            convertView.setTag(itemView);
        }
        else
        {
            itemView = (ItemView) convertView.getTag();
        }

        // Clearing first means a row whose JSON fails to parse shows blanks instead of a recycled
        // row's old text.
        itemView.tv_money.setText("");
        itemView.tv_title.setText("");
        itemView.tv_date.setText("");
        itemView.tv_desc.setText("");
        JSONObject json;
        try
        {
            json = mJsonArray.getJSONObject(position);
            String money = json.getString("amount");
            // keep only the integer part of the amount
            int dot = money.indexOf(".");
            // An amount of "50.00" becomes "50"; one without a dot, such as "50", is kept whole.
            if (dot >= 0)
            {
                money = money.substring(0, dot);
            }
            itemView.tv_money.setText(money);
            // The same trimmed amount fills the title format, and the begin and end times fill the
            // date format in that order.
            itemView.tv_title.setText(mContext.getString(R.string.youhuiquan_title, money));
            itemView.tv_date.setText(mContext.getString(R.string.youhuiquan_date, json.getString("beginTime"),
                    json.getString("endTime")));
            itemView.tv_desc.setText(json.getString("Description"));
        }
        catch (JSONException e)
        {
            // A missing key stops binding at that field, so fields set earlier keep their values
            // and later ones stay blank.
            Log.e(TAG, e.toString());
        }

        return convertView;
    }

    private static class ItemView
     {
        private TextView tv_money;

        private TextView tv_title;

        private TextView tv_date;

        private TextView tv_desc;
    }
}
