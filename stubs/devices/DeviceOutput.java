/*
 * Part of the stand-ins for the built-in and USB printers (Sunmi, Nexgo N5, EC Line), which are
 * devices: each writes what it is given to its own file in the one folder that the setting
 * pref_deviceOutputFolder names (absolute, or under the app's files dir).
 */
package devices;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import androidx.preference.PreferenceManager;
import com.fenletor.printstation.R;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class DeviceOutput {
  private DeviceOutput() {}

  /** The file `name` in the output folder, the folder made if missing. */
  public static File file(Context context, String name) {
    String path = PreferenceManager.getDefaultSharedPreferences(context).getString(
        context.getString(R.string.pref_deviceOutputFolder_key), context.getString(R.string.pref_deviceOutputFolder_def));
    File folder = new File(path);
    if (!folder.isAbsolute()) folder = new File(context.getFilesDir(), path);
    folder.mkdirs();
    return new File(folder, name);
  }

  /** Appends the bytes to the file `name`; false when they can't be written. */
  public static boolean append(Context context, String name, byte[] bytes) {
    try (FileOutputStream out = new FileOutputStream(file(context, name), true)) {
      out.write(bytes);
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /** The bitmap as an ESC/POS raster image (GS v 0): one bit per pixel, set where the pixel is dark. */
  public static byte[] raster(Bitmap bitmap) {
    int w = bitmap.getWidth(), h = bitmap.getHeight(), row = (w + 7) / 8;
    byte[] out = new byte[8 + row * h];
    byte[] head = {0x1D, 'v', '0', 0, (byte) row, (byte) (row >> 8), (byte) h, (byte) (h >> 8)};
    System.arraycopy(head, 0, out, 0, 8);
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int c = bitmap.getPixel(x, y);
        if (Color.alpha(c) > 127 && Color.red(c) * 30 + Color.green(c) * 59 + Color.blue(c) * 11 < 12800) {
          out[8 + y * row + x / 8] |= (byte) (0x80 >> (x % 8));
        }
      }
    }
    return out;
  }
}
