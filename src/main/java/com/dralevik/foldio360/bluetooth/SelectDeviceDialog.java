/*
 * Shows a dialog with no title that lists Bluetooth devices by name and reports a tapped device to
 * the registered SelectDeviceEvent listener. The dialog keeps the caller's list by reference, so
 * the caller adds devices to that same list and then calls updateList to refresh the rows and the
 * no-device view.
 */
package com.dralevik.foldio360.bluetooth;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dralevik.foldio360.R;

import java.util.ArrayList;

public class SelectDeviceDialog extends Dialog {

    private final String TAG = SelectDeviceDialog.class.getSimpleName();

    /**
     * Shown when the list is empty and hidden when it has at least one device; both init and
     * updateList set it.
     */
    private View mNoDevice;

    private ArrayList<BluetoothDevice> mBTDevice = null;
    private ListView	mDeviceListView = null;
    private DeviceAdapter	mDeviceAdapter = null;

    public interface SelectDeviceEvent {
        public void onDeviceSelected(BluetoothDevice device);
    }
    /**
     * Optional. With no listener set, tapping a row does nothing.
     */
    private SelectDeviceEvent mListener = null;

    public SelectDeviceDialog(Context context, ArrayList<BluetoothDevice> devices) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select_device);
        // The list is stored, not copied, and a null list makes init throw at size().
        mBTDevice = devices;
        init();

    }

    public void setSelectDeviceEventListener(SelectDeviceEvent l) {
        mListener = l;
    }

    private void init() {
        setCanceledOnTouchOutside(true);

		mNoDevice = findViewById(R.id.dsd_ll_nodevice);

		mDeviceListView = findViewById(R.id.listDevice);
		mDeviceAdapter = new DeviceAdapter();

		// The empty header is added before setAdapter, because older Android versions throw if a
		// header is added after the adapter is set. The header shifts list positions by one, but
		// each row's click uses the device it captured, so the offset has no effect on selection.
		View headerView = new View(getContext());
		mDeviceListView.addHeaderView(headerView);

		mDeviceListView.setAdapter(mDeviceAdapter);

		if(mBTDevice.size() > 0) { mNoDevice.setVisibility(View.GONE); }
		else { mNoDevice.setVisibility(View.VISIBLE); }

    }

    /**
     * The adapter's count is the size of the shared list, so the empty view matches the list as it
     * is now. For zero devices the empty view is shown; otherwise it is hidden.
     */
    public void updateList(){
        Log.d(TAG, "updateList.size : " + mDeviceAdapter.getCount());
        if(mDeviceAdapter.getCount() > 0) { mNoDevice.setVisibility(View.GONE); mDeviceAdapter.notifyDataSetChanged(); }
        else { mNoDevice.setVisibility(View.VISIBLE); }
        mDeviceAdapter.notifyDataSetChanged();
    }


    class DeviceAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mBTDevice.size();
        }

        @Override
        public BluetoothDevice getItem(int position) {
            return mBTDevice.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call and captures this position's device, so a tap hands
            // that exact BluetoothDevice to the listener.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false);
            final BluetoothDevice device = getItem(position);

            TextView textDeviceName = view.findViewById(R.id.deviceName);
            textDeviceName.setText(device.getName());

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onDeviceSelected(device);
                    }
                }
            });

            return view;
        }
    }
}
