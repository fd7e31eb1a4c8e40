/*
 * Binds a list of RemoteDevice entries to item_device rows. Each row shows the name, an icon
 * chosen by device type and range, and a status icon that is visible only in range. The list is
 * kept as the caller's reference, so changes the owner makes to it show after a notify call. A tap
 * on a row tells the DeviceListener to stop, then opens BleSetupActivity to edit the device when
 * it is in range.
 */
package il.co.lordezo.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import callbacks.DeviceListener;

import remote.RemoteDevice;

import il.co.lordezo.manager_app.R;

public class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.DeviceViewHolder> {

    /**
     * Used for strings, drawables and starting the edit activity; openEditDevice casts it to
     * Activity.
     */
    private Context context;
    private final List<RemoteDevice> devices;
    private DeviceListener listener;

    public DevicesAdapter(Context context, List<RemoteDevice> data, DeviceListener listener) {
        this.context = context;
        this.devices = data;
        this.listener = listener;
    }

    /*
     * ===================================
     * Overrides
     * ===================================
     */

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        RemoteDevice device = devices.get(position);
        holder.nameView.setText(device.name);
        // Devices whose type equals the specialDeviceType string get the special in-range icon;
        // out of range, every type shares device_out_of_range.
        if (device.deviceType.equals(context.getString(R.string.specialDeviceType)))
            holder.iconView.setImageDrawable(device.inRange ? context.getDrawable(R.drawable.special_device_in_range) : context.getDrawable(R.drawable.device_out_of_range));
        else
            holder.iconView.setImageDrawable(device.inRange ? context.getDrawable(R.drawable.device_in_range) : context.getDrawable(R.drawable.device_out_of_range));
        // INVISIBLE rather than GONE keeps the status slot's space so rows line up.
        holder.statusView.setVisibility(device.inRange ? View.VISIBLE : View.INVISIBLE);
        holder.statusView.setImageDrawable(device.inRange ? context.getDrawable(R.drawable.status_in_range) : context.getDrawable(R.drawable.status_out_of_range));
    }


    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return devices != null ? devices.size() : 0;
    }

    /*
     * ===================================
     * Inner Classes
     * ===================================
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        private TextView nameView;
        private ImageView iconView, statusView;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            nameView = itemView.findViewById(R.id.deviceName);
            iconView = itemView.findViewById(R.id.deviceIcon);
            statusView = itemView.findViewById(R.id.deviceStatus);
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time. NO_POSITION (-1) or an index past the end,
                    // such as 5 in a list of 5, is ignored.
                    int position = getAdapterPosition();
                    if (devices == null || position < 0 || position > devices.size() - 1)
                        return;
                    RemoteDevice device = devices.get(position);
                    // onStop fires for any valid tap before the range check, so out-of-range rows
                    // also reach it.
                    if (listener != null)
                        listener.onStop(device);
                    if (device == null || !device.inRange)
                        return;
                    openEditDevice(device);
                }
            });
        }

        /*
         * ===================================
         * Private Methods
         * ===================================
         */

        private void openEditDevice(RemoteDevice device) {
            try {
                Intent intent = new Intent(context, BleSetupActivity.class);
                // The listener is handed to BleSetupActivity through a static setter before the
                // start. Request code 101 returns the result to the hosting activity, and a
                // context that is not an Activity fails the cast and is logged.
                BleSetupActivity.setDeviceListener(listener);
                intent.putExtra(BleSetupActivity.REMOTE_TO_EDIT_KEY, device);
                ((Activity) context).startActivityForResult(intent, 101);
            } catch (Exception e) {
                OxsUtils.log(OxsUtils.LogLevel.ERROR, DeviceViewHolder.class.getName() + ".doEditDevice() Exception: " + e.getMessage());
            }
        }
    }
}
