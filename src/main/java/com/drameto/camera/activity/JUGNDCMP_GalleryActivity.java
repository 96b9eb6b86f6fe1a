/*
 * Shows the files held by the shared file manager in a grid and opens a tapped entry in an
 * external viewer. The list is fetched once in onCreate and is the manager's own list, so the
 * adapter and the click handler index the same objects. Files ending in .mp4 get a platform video
 * thumbnail, and all other files are decoded as downsampled images. The tap builds a view intent
 * whose MIME type comes from the same suffix test.
 */
package com.drameto.camera.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.drameto.camera.utils.JUGNDCMP_FileManager;
import com.jugndcmp.nightselfiecamera4kzoomcamera.R;

import java.io.File;
import java.util.List;

// The photos and videos the app saved, newest first; a tap opens one for viewing.
public class JUGNDCMP_GalleryActivity extends Activity implements AdapterView.OnItemClickListener {
    /**
     * The list object returned by getFiles itself; adapter positions and onItemClick positions
     * both refer to it.
     */
    private List<File> files;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jugndcmp_gallery);
        files = JUGNDCMP_FileManager.getInstance().getFiles();

        GridView gridGallery = (GridView) findViewById(R.id.gridGallery);
        gridGallery.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return files.size();
            }

            @Override
            public Object getItem(int position) {
                return files.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled cell when the grid offers one; the cast holds because this
                // adapter only ever creates ImageViews.
                ImageView imageView = convertView != null ? (ImageView) convertView : new ImageView(parent.getContext());
                // Cell height is a third of the grid's width, for example 360 px tall cells in a
                // 1080 px wide grid.
                imageView.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.getWidth() / 3));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                String path = files.get(position).getAbsolutePath();
                if (isVideo(files.get(position))) {
                    // createVideoThumbnail can return null for a video it cannot read, which
                    // leaves the cell blank.
                    imageView.setImageBitmap(ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND));
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A sample size of 4 keeps every fourth pixel in each direction: a 4000x3000
                    // JPEG decodes to 1000x750, one sixteenth of the memory.
                    options.inSampleSize = 4;
                    imageView.setImageBitmap(BitmapFactory.decodeFile(path, options));
                }
                return imageView;
            }
        });
        gridGallery.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = files.get(position);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Uri.fromFile gives a file URI; the wildcard type lets any installed image or video
        // viewer be chosen.
        intent.setDataAndType(Uri.fromFile(file), isVideo(file) ? "video/*" : "image/*");
        startActivity(intent);
    }

    private static boolean isVideo(File file) {
        // Only the exact, case-sensitive .mp4 suffix counts, the same suffix the file manager
        // collects; everything else is treated as an image.
        return file.getName().endsWith(".mp4");
    }
}
