/*
 * Stores user camera calibrations as XML text in a database table and mirrors them into the
 * CameraLibrary singleton. saveCamera serialises a CalibData with getXml and inserts a row,
 * deleteCameras removes rows by name, and loadCameras parses every row back into Camera objects.
 * Writes run under DbSync's writer lock. Each write ends with updateUserCameras, which rereads the
 * table so the library's user list matches the database.
 */
package np.app.fixflick.usercalib;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import np.app.fixflick.db.DbC;
import np.app.fixflick.db.DbSync;

import org.op.opencv.calibration.CalibData;
import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.DbTools;
import org.opencv.core.Size;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class UserCameras
{
   /**
    * Each name is deleted under its own writer lock. A failure is logged and the loop moves on,
    * and the library is refreshed once after all names.
    */
   public void deleteCameras(List<String> names)
   {
      for (String name : names)
      {
         try
         {
            DbSync.acquireWriter();
            Statement stat = null;
            Connection conn = DbTools.getConnection();
            try
            {
               stat = conn.createStatement();
               // Single quotes are doubled, so a name like cam's becomes 'cam''s' inside the SQL
               // literal.
               String sqlQuery = "DELETE FROM " + DbC.T_CALIBS_C+ " WHERE " + DbC.C_C_NAME + "='" + name.replace("'", "''") + "';";
               stat.execute(sqlQuery);
            }
            finally
            {
               DbTools.close(stat);
            }
         }
         catch (Exception e)
         {
            JavaApplication.log(e);
         }
         finally
         {
            DbSync.releaseWriter();
         }
      }
      updateUserCameras();
   }
   
   /**
    * The names come from a full loadCameras read, so rows that fail to parse are left out.
    */
   public List<String> loadCameraNames()
   {
      List<String> names = new ArrayList<>();
      for (Camera cam : loadCameras())
      {
         names.add(cam.getCamera());
      }
      return names;
   }

	public List<Camera> loadCameras()
	{
		List<Camera> cams = new ArrayList<>();
		Connection conn = DbTools.getConnection();
		ResultSet rsCalibs = null;
		Statement statement = null;

      try
      {
			statement = conn.createStatement();
			rsCalibs = statement.executeQuery("SELECT * FROM " + DbC.T_CALIBS_C);
			while(rsCalibs.next())
			{
				try
				{
					// Columns are read by position: column 2 is the name and column 3 is the XML
					// text.
					String name = rsCalibs.getString(2);
					String xml = rsCalibs.getString(3);
					StringReader strreader = new StringReader(xml);
					Document xmldoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(strreader));
					Element root = xmldoc.getDocumentElement();
					Node calibNode = root.getElementsByTagName("calibration").item(0);
					HashMap<String, Double> map = new HashMap<String, Double>();
					CameraLibrary.getInstance().parseCalibrationNode(calibNode, map);
					CalibData calib = new CalibData(map);
					// If the parsed map lacks w or h, unboxing the null throws. The inner catch
					// logs it and skips only this row.
					Camera c = new Camera(name, "", new Size(map.get("w"), map.get("h")), 1.0, name, "", calib);
					cams.add(c);
				}
				catch(Exception e)
				{
					JavaApplication.log(e);
				}
			}
		}
      catch(Exception e)
      {
			JavaApplication.log(e);
		}
      finally
      {
			DbTools.close(rsCalibs);
			DbTools.close(statement);
		}
		return cams;
	}
	
	/**
	 * The XML is built before the lock is taken. If getXml throws, the outer catch logs it and
	 * nothing is stored or refreshed. An insert failure is logged, but the refresh still runs.
	 */
	public void saveCamera(String name, CalibData calib)
	{
      try
      {
         String xml = getXml(name, calib);
         
         {
            try
            {
               DbSync.acquireWriter();

               Statement stat =  null;
               Connection conn = DbTools.getConnection();
               try
               {
                  stat = conn.createStatement();
                  String sqlQuery = "INSERT INTO " + DbC.T_CALIBS_C+ " ( " + DbC.C_C_NAME + ", " + DbC.C_C_XML + " )" + " VALUES (" + "'" + name.replace("'", "''") + "'" + "," + "'" + xml.replace("'", "''") + "'" + ")";
                  stat.execute(sqlQuery);
               }
               finally
               {
                  DbTools.close(stat);
               }
            }
            catch (Exception e)
            {
               JavaApplication.log(e);
            }
            finally
            {
               DbSync.releaseWriter();
            }
         }
         
         
         updateUserCameras();
      }
      catch (Exception e)
      {
         JavaApplication.log(e);
      }
	}

   /**
    * Reads fx, fy, cx and cy from the camera matrix at (0,0), (1,1), (0,2) and (1,2), and the
    * distortion coefficients in k1, k2, p1, p2, k3 order. At least two coefficient rows are
    * needed. p1, p2 and k3 become 0 when fewer than 3, 4 or 5 rows exist.
    */
   public String getXml(String name, CalibData calib)
   {
      // The calibration size is rounded, so a width of 1919.6 is stored as 1920.
      int w = (int) Math.round(calib.calibSize.width);
      int h = (int) Math.round(calib.calibSize.height);
      double fx = calib.camera.get(0, 0)[0];
      double fy = calib.camera.get(1, 1)[0];
      double cx = calib.camera.get(0, 2)[0];
      double cy = calib.camera.get(1, 2)[0];
      double k1 = calib.distortionCoeffs.get(0, 0)[0];
      double k2 = calib.distortionCoeffs.get(1, 0)[0];
      double p1 = (calib.distortionCoeffs.rows() >= 3) ? calib.distortionCoeffs.get(2, 0)[0] : 0;
      double p2 = (calib.distortionCoeffs.rows() >= 4) ? calib.distortionCoeffs.get(3, 0)[0] : 0;
      double k3 = (calib.distortionCoeffs.rows() >= 5) ? calib.distortionCoeffs.get(4, 0)[0] : 0;
      // In the id attribute, & is replaced first so the entities added after it are not escaped a
      // second time.
      String xml = "<root><calibration id=\""+name.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")+"\"><w>" + w + "</w><h>" + h + "</h><fx>" + fx + "</fx><fy>" + fy + "</fy><cx>" + cx + "</cx><cy>" + cy + "</cy><k1>" + k1 + "</k1><k2>" + k2 + "</k2><p1>" + p1 + "</p1><p2>" + p2 + "</p2><k3>" + k3 + "</k3></calibration></root>";
      return xml;
   }

	/**
	 * Replaces the library's user cameras with a fresh read of the table.
	 */
	private void updateUserCameras()
	{
	   List<Camera> cams = loadCameras();
	   CameraLibrary.getInstance().setCamsUser(cams);
	}
}
