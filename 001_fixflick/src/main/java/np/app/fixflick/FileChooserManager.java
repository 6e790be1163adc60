package np.app.fixflick;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.files.FileTools;
import org.op.tools.fx.FxFileTools;
import org.op.video.meta.FileTypes;

/**
 * Static helpers that build file choosers and remember the last opened folder in the application
 * options.
 */
public class FileChooserManager
{
  public FileChooserManager()
  {
  }

  /**
   * Constructs a JavaFX {@link FileChooser} with standard extension filters for opening files.
   * Restores the current visible directory to the last location from application options.
   * @param addImages Adds an extension filter for images, with a label depending on the extensions.
   * @param addVideos Adds an extension filter for videos, with a label depending on the extensions.
   * @return The file chooser to be opened.
   */
  public static FileChooser createFileChooser(boolean addImages, boolean addVideos)
  {
    final FileChooser fc = new FileChooser();
    fc.setTitle(JavaApplication.getLabel("copenfiles"));

    // Added first, so the all-files filter heads the chooser's filter list.
    final ExtensionFilter extensionFilterAll = new ExtensionFilter(JavaApplication.getLabel("callfiles"), "*.*");
    fc.getExtensionFilters().add(extensionFilterAll);

    if (addImages)
    {
      final String extensionsImages = FxFileTools.getExtensionFilterDisplay(FileTypes.EXT_IMAGE);
      final List<String> extFilterImages = FxFileTools.getExtensionFilterList(FileTypes.EXT_IMAGE);
      final ExtensionFilter extensionFilterImages = new ExtensionFilter(
          JavaApplication.getLabel("cimages") + " (" + extensionsImages + ")",
          extFilterImages);
      fc.getExtensionFilters().add(extensionFilterImages);
    }

    if (addVideos)
    {
      final String extensionsVideos = FxFileTools.getExtensionFilterDisplay(FileTypes.EXT_VIDEO);
      final List<String> extFilterVideos = FxFileTools.getExtensionFilterList(FileTypes.EXT_VIDEO);
      final ExtensionFilter extensionFilterVideos = new ExtensionFilter(
          JavaApplication.getLabel("cvideos") + " (" + extensionsVideos + ")",
          extFilterVideos);
      fc.getExtensionFilters().add(extensionFilterVideos);
    }

    // If the current directory cannot be canonicalized, the chooser keeps its default directory.
    try
    {
      final File initialDir = getInitialDir(56);
      fc.setInitialDirectory(initialDir);
    }
    catch (final IOException ex)
    {
      ex.printStackTrace();
    }
    return fc;
  }

  /**
   * Gets the initial directory in a file dialog from an option.
   * @param optionCode The option code.
   * @return The directory, or the current directory if not defined in options.
   * @throws IOException
   */
  public static File getInitialDir(final int optionCode) throws IOException
  {
    // Canonicalizing "." can throw, and that IOException goes to the caller instead of the
    // fallback.
    final File f = new File(".");
    final File fBase = f.getCanonicalFile();
    // Any failure here falls back to the current directory, including an unset option, because new
    // File(null) throws a NullPointerException.
    try
    {
      final String path = AppOptionsStore.getInstance().getOption(optionCode);
      final File fPath = new File(path);
      if (!fPath.exists())
      {
        return fBase;
      }
      return fPath.getCanonicalFile();
    }
    catch (final Exception ex)
    {
      return fBase;
    }
  }

  /**
   * Saves the directory of a (file) for when the user wants to open that directory again.
   * @param f
   * @param optionCode
   */
  public static void saveOpenedDir(final File f, final int optionCode)
  {
    // Failures are ignored, so remembering a folder never interrupts opening the file. To be
    // restored by createFileChooser, the code must match the one it reads, 56.
    try
    {
      String path = f.getAbsolutePath();
      path = FileTools.getPath(path);
      AppOptionsStore.getInstance().setOption(optionCode, path);
    }
    catch (final Exception ex)
    {
    }
  }
}
