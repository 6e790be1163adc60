/*
 * Builds synthetic test videos from one still image and streams them through ffmpeg; the file also
 * holds a regex check and a Lab colour-shift experiment, all as JUnit tests. The three video tests
 * each fill an array of OpenCV Mats with random affine shakes, a shrinking zoom, or both, and pass
 * it to createVid. createVid JPEG-encodes every frame into ffmpeg's input and also saves each
 * frame to disk. The static block has to run first because every test calls the native OpenCV
 * library.
 */
package np.app.fixflick.test;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import np.app.fixflick.FxApp;

import org.junit.Test;
import org.op.opencv.CvLib;
import org.op.opencv.CvTools;
import org.op.opencv.track.Trans2D;
import org.op.tools.misc.StringTools;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfInt;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class TestPlayground
{
   /**
    * Runs once, before any test method: loads the native OpenCV library and creates an FxApp.
    */
   static
   {
      CvLib.loadLibrary();
      new FxApp();
   }

   
   /**
    * Encodes the frames to an H.264 file by streaming MJPEG into an ffmpeg process. Padding is
    * written back into the caller's Mats, so they can grow by one column or row.
    */
   public void createVid(Mat[] images, String filename)
   {
      FfMpegExecutor executor = FfMpegExecutor.create();
      // Input side: ffmpeg reads concatenated JPEG images from pipe 0 at 10 frames per second, so
      // 100 frames make a 10 second clip.
      executor.addArgument("-f");
      executor.addArgument("image2pipe");
      executor.addArgument("-codec");
      executor.addArgument("mjpeg");
      executor.addArgument("-r");
      executor.addArgument("10");
      executor.addArgument("-i");
      executor.addArgument("pipe:0");
      
      
      // Output side: libx264 with yuv420p pixels at a 40000k bitrate; -y overwrites any existing
      // file at filename.
      executor.addArgument("-c:v");
      executor.addArgument("libx264");
      executor.addArgument("-pix_fmt");
      executor.addArgument("yuv420p");

      executor.addArgument("-b:v");
      executor.addArgument("40000k");
      
      executor.addArgument("-y");
      
      
      executor.addArgument(filename);
      
      try
      {
         executor.execute(true, "W");
         
         // The JPEG bytes go to this stream, which ffmpeg reads as pipe:0.
         BufferedOutputStream outputStream = (BufferedOutputStream) executor.getOutputStream();
         
         for (int i=0; i<images.length; i++)
         {
            Mat img = images[i];
            // yuv420p needs even frame dimensions
            if (img.width()/2<<1 != img.width())
               Core.copyMakeBorder(img, img, 0, 0, 0, 1, Core.BORDER_REPLICATE);
            // (width/2)<<1 rounds down to an even number, so width 1921 gives 1920 and one
            // replicated column is added on the right. Height gets one replicated row at the
            // bottom the same way.
            if (img.height()/2<<1 != img.height())
               Core.copyMakeBorder(img, img, 0, 1, 0, 0, Core.BORDER_REPLICATE);
            MatOfByte jpegBytes = new MatOfByte();
            // Quality 100 keeps the JPEG loss small before x264 compresses the frames a second
            // time.
            MatOfInt params = new MatOfInt(Imgcodecs.CV_IMWRITE_JPEG_QUALITY, 100, 0);
            Imgcodecs.imencode(".jpg", img, jpegBytes, params);
            
            
            // Each frame is also saved as a numbered JPEG, so index 7 becomes
            // z_synthshake_0007.jpg. This happens for the zoom tests too.
            String fns = "E:/Dokumemte/Dev/eclipse/ws_opencv/images_undistort/test/synthshake/z_synthshake_"+String.format("%04d", i)+".jpg";
            Imgcodecs.imwrite(fns, img);
            
            
            outputStream.write(jpegBytes.toArray());
         }
         
         // Closing the stream ends ffmpeg's input, which is what lets it finish writing the file.
         outputStream.flush();
         outputStream.close();
         
         
      }
      catch (IOException e)
      {
         // An I/O error stops feeding frames, but the process is still destroyed below.
         e.printStackTrace();
      }
      
      executor.destroy();
   }

   
   /**
    * Prints the min and max of the first three planes, labelled L, a and b. The list must hold at
    * least three Mats or get throws.
    */
   private static void printMinMax(List<Mat> planes)
   {
      Core.MinMaxLocResult l = Core.minMaxLoc(planes.get(0));
      Core.MinMaxLocResult a = Core.minMaxLoc(planes.get(1));
      Core.MinMaxLocResult b = Core.minMaxLoc(planes.get(2));
      System.out.println("minmax:\n"
            + "L=" + StringTools.toString(l.minVal, 0) + "-" + StringTools.toString(l.maxVal, 0) + "\n"
            + "a=" + StringTools.toString(a.minVal, 0) + "-" + StringTools.toString(a.maxVal, 0) + "\n"
            + "b=" + StringTools.toString(b.minVal, 0) + "-" + StringTools.toString(b.maxVal, 0));
      
   }
   
   
   /**
    * Makes 100 frames. Frame 0 is the unchanged image, and each later frame is the original warped
    * by its own random shift, not by a running sum of earlier shifts.
    */
   @Test
   public void testCreateSynthShake()
   {
      Mat origFrame = CvTools.loadImage("E:/Dokumemte/Dev/eclipse/ws_opencv/images_undistort/test/synthshake/origframe.jpg", Imgcodecs.CV_LOAD_IMAGE_COLOR);
      
      Mat[] frames = new Mat[100];
      
      
      Random r = new Random();
      frames[0] = origFrame.clone();
      Trans2D lastShift = new Trans2D(0, 0, 0, null);
      for (int i=1; i<frames.length; i++)
      {
         // nextInt(51) gives 0..50, so dx and dy are whole pixels from -25 to 25. a is
         // (-100..100)*0.0005, which ranges from -0.05 to 0.05.
         double dx = r.nextInt(51)-25;
         double dy = r.nextInt(51)-25;
         double a = ((r.nextInt(201)-100)*0.0005);
         Trans2D shift = new Trans2D(dx, dy, a, null);
         
         // sh is only printed: it is the change from the previous frame's shift, so dx 10 after dx
         // -5 prints 15.
         Trans2D sh = new Trans2D(shift.getX()-lastShift.getX(), shift.getY()-lastShift.getY(), shift.getA()-lastShift.getA(), null);
         System.out.println(i + ". " + sh);
         
         
         
         Mat m = new Mat();
         // Uses Lanczos interpolation. Pixels the warp leaves uncovered are filled with
         // Scalar(0,0,255), which is red in OpenCV's BGR order.
         Imgproc.warpAffine(origFrame, m, shift.getMat(), origFrame.size(), Imgproc.INTER_LANCZOS4, Core.BORDER_CONSTANT, new Scalar(0, 0, 255));
         
         frames[i] = m;
         lastShift = shift;
      }
      
      
      
      createVid(frames, "E:/Dokumemte/Dev/eclipse/ws_opencv/images_undistort/test/synthshake/synthshake.mp4");
   }
   
   
   /**
    * Builds a 200-frame clip that zooms in to the unscaled image and then back out.
    */
   @Test
   public void testCreateSynthZoom()
   {
      Mat origFrame = CvTools.loadImage("E:/Dokumemte/Dev/eclipse/ws_opencv/images_undistort/test/synthzoom/frame.png", Imgcodecs.CV_LOAD_IMAGE_COLOR);
      
      Mat[] zoomFrames = new Mat[100];
      // The last slot holds the full-size image, and the loop fills the slots before it with ever
      // smaller copies.
      zoomFrames[zoomFrames.length-1] = origFrame.clone();
      
      double scaleY = 1;
      int w = origFrame.width();
      int h = origFrame.height();
      for (int i=1; i<zoomFrames.length; i++)
      {
         // After i steps the scale is 0.96^i, so slot 98 is at 0.96 and slot 0 is at 0.96^99,
         // about 0.018.
         scaleY = scaleY*0.96;
         double scaleX = scaleY;
         
         Size size = new Size(w*scaleX, h*scaleY);
         
         Mat resizeFrame = CvTools.resize(origFrame, size);
         
         // Borders are truncated to int and split evenly. For w=1920 at scale 0.96 the target
         // width is 1843.2, which gives 38 white pixels on each side.
         int topbottomBorder = (int) ((h-size.height)/2);
         int leftrightBorder= (int) ((w-size.width)/2);
         
         Mat bigger = new Mat();
         Core.copyMakeBorder(resizeFrame, bigger, topbottomBorder, topbottomBorder, leftrightBorder, leftrightBorder, Core.BORDER_CONSTANT, new Scalar(255, 255, 255));
         
         zoomFrames[zoomFrames.length-i-1] = bigger;
      }
      
      // bothFrames[i] and bothFrames[199-i] share the same Mat, so the clip runs smallest to full
      // size and back. The two full-size frames sit next to each other at 99 and 100.
      Mat[] bothFrames = new Mat[zoomFrames.length*2];
      for (int i=0; i<zoomFrames.length; i++)
      {
         bothFrames[i] = zoomFrames[i];
         bothFrames[bothFrames.length-i-1] = zoomFrames[i];
      }
      

      createVid(bothFrames, "E:/Dokumemte/Dev/eclipse/ws_opencv/images_undistort/test/synthzoom/synthzoom.mp4");
   }

   
   /**
    * Same zoom in and out, but each frame is first moved by a fresh random transform with white
    * fill, so shake and zoom combine.
    */
   @Test
   public void testCreateSynthZoomShake()
   {
      Mat origFrame = CvTools.loadImage("E:/Dokumemte/Dev/eclipse/ws_opencv/images_undistort/test/synthzoom/frame.png", Imgcodecs.CV_LOAD_IMAGE_COLOR);
      
      
      Mat[] zoomFrames = new Mat[100];
      zoomFrames[zoomFrames.length-1] = origFrame.clone();
      
      double scaleYAcc = 1;
      Random r = new Random();
      int w = origFrame.width();
      int h = origFrame.height();
      for (int i=1; i<zoomFrames.length; i++)
      {
         double dx = r.nextInt(51)-25;
         double dy = r.nextInt(51)-25;
         double a = ((r.nextInt(201)-100)*0.0005);
         Trans2D shift = new Trans2D(dx, dy, a, null);
         Mat mshift = shift.getMat();
         
         
         scaleYAcc = scaleYAcc*0.96;
         double scaleY = scaleYAcc;
         double scaleX = scaleYAcc;
         
         Mat m = new Mat();
         Size size = new Size(w*scaleX, h*scaleY);
         // The shift is applied at full size before resizing, so its pixel offsets shrink with the
         // frame: dx=25 moves only about 24 pixels at scale 0.96.
         Imgproc.warpAffine(origFrame, m, mshift, origFrame.size(), Imgproc.INTER_LANCZOS4, Core.BORDER_CONSTANT, new Scalar(255, 255, 255));
         
         
         Mat resizeFrame = CvTools.resize(m, size);
         
         int topbottomBorder = (int) ((h-size.height)/2);
         int leftrightBorder= (int) ((w-size.width)/2);
         
         Mat bigger = new Mat();
         Core.copyMakeBorder(resizeFrame, bigger, topbottomBorder, topbottomBorder, leftrightBorder, leftrightBorder, Core.BORDER_CONSTANT, new Scalar(255, 255, 255));
         zoomFrames[zoomFrames.length-i-1] = bigger;
      }
      
      Mat[] bothFrames = new Mat[zoomFrames.length*2];
      for (int i=0; i<zoomFrames.length; i++)
      {
         bothFrames[i] = zoomFrames[i];
         bothFrames[bothFrames.length-i-1] = zoomFrames[i];
      }
      

      createVid(bothFrames, "E:/Dokumemte/Dev/eclipse/ws_opencv/images_undistort/test/synthzoom/synthzoomshake.mp4");
   }

   
   @Test
   public void testPattern()
   {
      // Captures a number with optional dots and a trailing k, followed by whitespace and fps or
      // tbr, ignoring case. For "1k tbr", group 1 is "1k".
      String s = "([\\d.]+k?)\\s+(?:fps|tbr)";
      Pattern fpsPattern = Pattern.compile(s, Pattern.CASE_INSENSITIVE);
      
      String line = "1k tbr";
      
      
      Matcher matcher;
      if ((matcher=fpsPattern.matcher(line)).find())
      {
         String fps = matcher.group(1);
         System.out.println(fps);
      }
      else
         System.out.println("----");
   }

   
   /**
    * Shifts the a and b channels of a Lab image over a 5 by 5 grid and saves each result to
    * compare colour balance.
    */
   @Test
   public void testWhiteBalance()
   {
      String fn = "E:/Dev/_tests/images_undistort/test/gopro hero 3+ 12mp W.JPG";
      
      Mat img = CvTools.loadImage(fn);
      Mat lab_img = CvTools.convertColorMode(img, Imgproc.COLOR_BGR2Lab);
      List<Mat> planes = new ArrayList<>();
      Core.split(lab_img, planes);
      Mat l_plane = planes.get(0);
      
      printMinMax(planes);
      
      
      
      // temp and tint each take -100, -50, 0, 50 and 100, giving 25 images. temp is added to the b
      // plane and tint to the a plane.
      for (int temp=-100; temp<=100; temp+=50)
      {
         for (int tint=-100; tint<=100; tint+=50)
         {
            System.out.println("===================================");
            System.out.println("temp="+temp+", tint="+tint);
            
            // Cloning makes every combination start from the unshifted a and b planes; the L plane
            // is shared unchanged.
            Mat ca_plane = planes.get(1).clone();
            Mat cb_plane = planes.get(2).clone();
            
            Core.add(ca_plane, new Scalar(tint), ca_plane);
            Core.add(cb_plane, new Scalar(temp), cb_plane);
            List<Mat> planes2 = new ArrayList<>();
            planes2.add(l_plane);
            planes2.add(ca_plane);
            planes2.add(cb_plane);
            Mat merged = new Mat();
            Core.merge(planes2, merged);

            printMinMax(planes2);
            
            // Each result is converted back to BGR and saved, for example as wb_-50_100.jpg for
            // temp -50 and tint 100.
            Mat wb = CvTools.convertColorMode(merged, Imgproc.COLOR_Lab2BGR);
            CvTools.saveImg(wb, "e:/temp/wb_"+temp+"_"+tint+".jpg");
         }
      }
   }

}
