// Stand-in for outside code that no registry serves: the share helper library's file Uri helper.
package gdut.bsx.share2;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileUtil {

    /**
     * A content Uri from the app's FileProvider (authority: package name + ".fileprovider"). The
     * type is not needed for that.
     */
    public static Uri getFileUri(Context context, String type, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
