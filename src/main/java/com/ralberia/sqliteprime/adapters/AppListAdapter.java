/*
 * Lists installed packages in a RecyclerView, showing each one's label and package name and
 * loading its icon on a background AsyncTask. Binding a row calls loadIcon, which sets a
 * transparent placeholder AppIconDrawable holding a weak reference to the new task. That drawable
 * is how cancelPreviousLoad and the task itself find which task currently owns an ImageView. When
 * the task finishes, showBitmap sets the bitmap only if its task still owns the view, then fades
 * the icon in. Row taps go to one listener shared through a static field.
 */
package com.ralberia.sqliteprime.adapters;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralberia.sqliteprime.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter {

    private final PackageManager packageManager;
    private final Bitmap placeholderIcon;
    private List<PackageInfo> packages;
    /**
     * Static so the static AppViewHolder can reach it; each new adapter replaces the listener for
     * every existing holder.
     */
    private static AppViewHolder.AppClickListener listener;
    private final Resources resources;

    public AppListAdapter(Resources resources, PackageManager packageManager, List<PackageInfo> items, AppViewHolder.AppClickListener listener) {
        this.resources = resources;
        this.packages = items;
        this.packageManager = packageManager;
        AppListAdapter.listener = listener;
        this.placeholderIcon = BitmapFactory.decodeResource(resources, android.R.color
                .transparent);
    }

    /**
     * Reuses a BitmapDrawable's own bitmap when it has one; any other drawable is drawn into a new
     * ARGB_8888 bitmap of its intrinsic size.
     */
    public static Bitmap toBitmap(Drawable d) {
        if (d instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) d;
            if (bd.getBitmap() != null) {
                return bd.getBitmap();
            }
        }

        Bitmap bmp;

        // Drawables with no intrinsic size, such as a ColorDrawable reporting -1, get a 1x1
        // bitmap, since createBitmap rejects zero or negative sizes.
        if (d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bmp = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap
                    .Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bmp);
        // Bounds match the canvas so the drawable fills it, e.g. 0,0,48,48 for a 48x48 icon.
        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        d.draw(canvas);
        return bmp;
    }

    /**
     * The placeholder must be set before execute, because showBitmap only draws when the view's
     * drawable points back to its own task.
     */
    private void loadIcon(int position, ImageView view) {
        if (cancelPreviousLoad(position, view)) {
            AppIconLoaderTask task = new AppIconLoaderTask(view);
            AppIconDrawable appIconDrawable = new AppIconDrawable(resources,
                    placeholderIcon, task);
            view.setImageDrawable(appIconDrawable);
            task.execute(new Integer[]{position});
        }
    }

    /**
     * Returns null when the view is null, when its drawable is not an AppIconDrawable (for example
     * once showBitmap has set the real bitmap), or when the weak reference has been cleared.
     */
    private static AppIconLoaderTask getWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AppIconDrawable) {
                final AppIconDrawable icon = (AppIconDrawable) drawable;
                return icon.getWorkerTask();
            }
        }
        return null;
    }

    /**
     * Returns true when a new load should start, cancelling any task for another position or one
     * that has not yet recorded its position. Example: a holder recycled from position 3 to 7
     * cancels the task for 3 and returns true; binding 3 again while that task runs returns false.
     */
    private static boolean cancelPreviousLoad(int position, ImageView imageView) {
        final AppIconLoaderTask workerTask = getWorkerTask(imageView);

        if (workerTask != null) {
            int codePosition = workerTask.position;

            if (codePosition == -1 || codePosition != position) {
                workerTask.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public int getItemCount() {
        return packages.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindAppHolder((AppViewHolder) holder, position);
    }

    public void bindAppHolder(AppViewHolder holder, int position) {
        PackageInfo info = packages.get(position);

        holder.nameView.setText(packageManager.getApplicationLabel(info.applicationInfo));
        holder.packageView.setText(info.packageName);

        /*Load Icon*/
        loadIcon(position, holder.iconView);
    }

    public void setPackages(List<PackageInfo> packages) {
        this.packages = packages;
    }

    public AppViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.apps_recycler_item, parent, false);
        return new AppViewHolder(view);
    }

    public List<PackageInfo> getPackages() {
        return packages;
    }

    private static class AppIconDrawable extends BitmapDrawable {
        private final WeakReference<AppIconLoaderTask> workerTaskReference;

        public AppIconDrawable(Resources res, Bitmap bitmap, AppIconLoaderTask bitmapWorkerTask) {
            super(res, bitmap);
            workerTaskReference = new WeakReference<>(bitmapWorkerTask);
        }

        public AppIconLoaderTask getWorkerTask() {
            return workerTaskReference.get();
        }
    }

    private class AppIconLoaderTask extends AsyncTask {

        private final WeakReference<ImageView> imageViewReference;
        /**
         * Set from the execute argument on the background thread; -1 means the task has not yet
         * read its position.
         */
        private int position = -1;

        public AppIconLoaderTask(ImageView imageView) {
            // Stops any fade still running from an earlier bind and hides the icon until
            // showBitmap fades the loaded one in.
            imageView.animate().cancel();
            imageView.setAlpha(0f);
            imageViewReference = new WeakReference<>(imageView);
        }

        protected Bitmap loadIconInBackground(Integer... codePosition) {
            Bitmap bitmap = null;
            position = codePosition[0];
            // A position past the end of the current list, for example after setPackages shrank
            // it, yields a null bitmap.
            // The list is read once, so a setPackages on the main thread can't change it between
            // the size check and the get.
            List<PackageInfo> list = packages;
            if (position < list.size()) {
                Drawable icon = list.get(position).applicationInfo.loadIcon(packageManager);
                bitmap = toBitmap(icon);
            }
            return bitmap;
        }

        protected void showBitmap(Bitmap bitmap) {
            if (isCancelled()) {
                bitmap = null;
            }

            // The bitmap is null after cancellation or for an out-of-range position; then nothing
            // is set and the view keeps its transparent placeholder at zero alpha.
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                final AppIconLoaderTask workerTask = getWorkerTask(imageView);
                // A view rebound to another position now carries a different task, so a stale
                // result is dropped here rather than drawn into the wrong row.
                if (this == workerTask && imageView != null) {
                    imageView.setImageBitmap(bitmap);
                    imageView.animate().cancel();
                    imageView.animate().alpha(1f).setDuration(200).start();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The raw AsyncTask passes the Integer[] given to execute straight through as the
            // varargs array, so this cast holds.
            return loadIconInBackground((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showBitmap((Bitmap) o);
        }
    }

    public static class AppViewHolder extends RecyclerView.ViewHolder implements View
            .OnClickListener {

        private final ImageView iconView;
        private final TextView nameView;
        private final TextView packageView;

        public AppViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);

            iconView = (ImageView) view.findViewById(R.id.app_icon);
            nameView = (TextView) view.findViewById(R.id.app_name);
            packageView = (TextView) view.findViewById(R.id.app_package);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition may be -1 when the holder is not bound to a position; it is
            // passed to the listener as is.
            int position = getAdapterPosition();
            listener.onAppClick(position);
        }

        public interface AppClickListener {
            void onAppClick(int position);
        }

    }
}
