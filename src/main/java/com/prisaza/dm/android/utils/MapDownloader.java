/*
 * Fetches map catalogs and customer project lists from a map server over HTTP with OkHttp, parses
 * them with Gson, and downloads and installs map packages. An instance holds a base address, a
 * customer name and a live/testing choice. fetchAvailableMaps builds the catalog address from
 * these three, saves the JSON in the map cache, parses it into DeepMap entries and stores them in
 * _availableMaps, which getAvailableMaps and checkForUpdate then read. The static install path is
 * separate: downloadAndInstallMap saves a package in the map files path, unzips it into the map's
 * source path, reads the unpacked package info, installs it and records it as the latest map. The
 * server address comes from a system property, or from a built-in default when the property is not
 * set.
 */
package com.prisaza.dm.android.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import okio.BufferedSink;
import okio.Okio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads maps from a remote server and installs them locally.
 */
public class MapDownloader {

  /** Default map server address. */
  private static final String MAPPACK_URL = "http://update.mapserver.example/map/v2/";
  /** The setting (a system property) that points the map server address elsewhere. */
  public static final String MAP_SERVER_URL_PROPERTY = "hdm.mapserver.url";
  /**
   * The name of the JSON file that contains the list of maps of a customer project
   * on the server.
   */
  private static final String MAPS_PROJECT_LIST_FILENAME = "customer_projects.json";
  /** Logging tag. */
  private static final String TAG = "utils::MapDownloader";
  /** The name of the JSON file that contains the list of maps on the server. */
  private static final String MAPS_CONFIG_FILENAME = "maps.json";

  /** The base download URL of the server. */
  private String _baseUrl;
  /** The name of the customer for which maps are downloaded. */
  private String _customerName;
  /** Flag if we download the live or the testing version. */
  private boolean _isLive;

  /**
   * Used by fetchAvailableMaps and isMapDownloading to resolve the cache path and to check map
   * validity; it is set once, in the constructor.
   */
  private Context context;

  /** List of available maps on the server. */
  private List<DeepMap> _availableMaps = new ArrayList<DeepMap>();
  /** List of currently downloading maps. */
  private Map<String, DeepMap> _downloadingMaps = new HashMap<String, DeepMap>();

  /**
   * Instantiates a new Map downloader with a default map server URL.
   *
   * @param customerName The name of the customer for which maps are downloaded.
   * @param isLive the flag if it is the live or the testing version.
   */
  public MapDownloader(final Context context, final String customerName,
    final boolean isLive) {
    // The server address is resolved once, here, so setting the system property later does not
    // change the base address of this instance.
    this(context, mapServerUrl(), customerName, isLive);
  }

  /**
   * Instantiates a new Map downloader.
   *
   * @param baseUrl The base download URL of the server.
   * @param customerName The name of the customer for which maps are downloaded.
   * @param isLive the flag if it is the live or the testing version.
   */
  public MapDownloader(final Context context, final String baseUrl,
    final String customerName, final boolean isLive) {
    // No argument is checked; a null base address or customer name only shows up when
    // fetchAvailableMaps joins them into the text "null".
    _baseUrl = baseUrl;
    _customerName = customerName;
    _isLive = isLive;
    this.context = context;
  }


  /**
   * Checks for available map updates.
   *
   * @return a list with updated maps or an empty list if there are none
   */
  private List<DeepMap> checkForUpdates() {
    List<DeepMap> updates = new ArrayList<DeepMap>();
    List<DeepMap> installedMaps = fetchAvailableMaps();
    List<DeepMap> remoteMaps = fetchAvailableMaps();
    for (DeepMap installedMap : installedMaps) {
      for (DeepMap remoteMap : remoteMaps) {
        if (installedMap.creationDate > remoteMap.creationDate) {
          updates.add(installedMap);
        }
      }
    }
    return updates;
  }

  /**
   * Downloads the file from the given url.
   *
   * @param urlString the complete URL string
   * @return the absolute path of the downloaded file
   * @throws IOException Signals that an I/O exception has occurred.
   */
  private static String download(final Context context, final String urlString) throws IOException {
    // The file is named after the last path segment of the URL, so two URLs that end in the same
    // name write to the same file, and an existing file is overwritten.
    String fileName = Uri.parse(urlString).getLastPathSegment();

    // Create the file to save the downloaded zip file
    File file = new File(DeepMap.getMapFilesPath(context) + File.separator + fileName);

    // Build and execute the request
    OkHttpClient client = new OkHttpClient();
    Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.url(urlString);
    Response response = client.newCall(requestBuilder.build()).execute();
    // A status outside the success range throws before any file is opened, so a failed request
    // leaves nothing on disk.
    if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

    // Download the file and save it in the created file
    BufferedSink sink = Okio.buffer(Okio.sink(file));
    // The sink is closed in finally so that a failed transfer does not keep the file open; a
    // partly written file can still remain.
    try {
      sink.writeAll(response.body().source());
    } finally {
      sink.close();
    }

    // downloadAndInstallMap passes this path to Decompress as the package to unpack.
    return file.getAbsolutePath();
  }

  /**
   * Downloads, unpacks and installs the map specified by mapInfo from the
   * default map server.
   *
   * @param mapInfo info about the map to install
   * @return <code>true</code> if the map has successfully been downloaded and installed
   *         <code>false</code> otherwise
   * @throws IOException Signals that an I/O exception has occurred.
   */
  public static boolean downloadAndInstallMap(final Context context, final DeepMap mapInfo) throws IOException {
    // The server address is read on every call, so a system property set after start-up takes
    // effect here.
    return downloadAndInstallMap(context, mapServerUrl(), mapInfo);
  }

  /**
   * Downloads, unpacks and installs the map specified by mapInfo from the given
   * server or uses the local map if mapInfo is not valid
   *
   * @param baseUrl The base download URL of the server.
   * @param mapInfo info about the map to install
   * @return boolean <code>true</code> if the map has successfully been downloaded and installed,
   *         <code>false</code> if no map is available
   * @throws IOException Signals that an I/O exception has occurred.
   */
  public static boolean downloadAndInstallMap(final Context context, final String baseUrl,
                                              DeepMap mapInfo) throws IOException {
    // When the map info is invalid, the stored latest map is reset and the map bundled in the
    // assets is installed instead; only if that also yields null does the method return false,
    // without making any network call.
    if (!mapInfo.isValid(context)) {
      DeepMap.resetLatestDeepMap(context);
      mapInfo = DeepMap.getAssetsDeepMap(context); //reset to default installed map
    }

    if (mapInfo == null)
      return false;

    // The address and the remote path are joined with File.separator, a slash on Android, whether
    // or not the address already ends in one.
    String remoteUrl = baseUrl + File.separator + mapInfo.getRemotePath();
    String mapPackage = download(context, remoteUrl);
    // The package is unpacked into mapInfo.sourcePath; a false result throws, so the install steps
    // below never run on a failed unpack.
    Decompress decompress = new Decompress(context, mapPackage, mapInfo.sourcePath);
    if (!decompress.unzip()) {
      logError("Error loading map: Can't unzip mapPackage " + mapPackage + " into" + mapInfo.sourcePath);
      throw new IOException("Error loading map: Can't unzip mapPackage " + mapPackage + " into" + mapInfo.sourcePath);
    }
    logDebug("Unzipped file " + mapPackage);

    // Read the unpacked map's info from the source path
    DeepMap installedMap = new DeepMap(context);
    installedMap.initWithPackageInfo(mapInfo.sourcePath);
    if (!installedMap.installMap(context)) {
      logError("Installation failed for map " + remoteUrl);
      throw new IOException("Installation failed for map " + remoteUrl);
    }

    // This is reached only after download, unzip and install all succeed, because every failure
    // above throws IOException first.
    DeepMap.setLatestDeepMap(context, installedMap); //save in preferences

    logDebug("Downloaded and installed map " + remoteUrl);
    return true;
  }

  /**
   * Fetches the list of projects for the given customer
   * from the default map server.
   *
   * @param customerName The name of the customer for which maps are downloaded.
   * @return a list of info about the customer's projects
   */
  public static List<DeepMap.DeepMapProject> getProjectsForCustomer(final Context context, final String customerName) {
    // An IOException leaves this list empty, so the method returns an empty list rather than null
    // after a network or file error.
    List<DeepMap.DeepMapProject> projects = new ArrayList<DeepMap.DeepMapProject>();
    // The address has the form server/customer/customer_projects.json.
    String remoteUrl = mapServerUrl() + File.separator + customerName + File.separator + MAPS_PROJECT_LIST_FILENAME;

    try {
      // saveUrlToFile stores the response under its last path segment, which is
      // MAPS_PROJECT_LIST_FILENAME, so the file opened next is the one just downloaded.
      saveUrlToFile(context, remoteUrl);

      File file = new File(DeepMap.getMapCachePath(context), MAPS_PROJECT_LIST_FILENAME);
      JsonReader reader = new JsonReader(new InputStreamReader(
        new FileInputStream(file),
        "UTF-8"
      ));
      // Gson fills ProjectList by its SerializedName keys; getProjects then filters the entries
      // and stamps each with its flags.
      ProjectList projectList = new Gson().fromJson(reader, ProjectList.class);
      reader.close();
      projects.addAll(projectList.getProjects(customerName));

    } catch (IOException e) {
      e.printStackTrace();
    }
    return projects;
  }

  /**
   * Checks if the given map is currently downloading.
   *
   * @param map the map
   * @return <code>true</code> if the map is currently downloading
   *         <code>false</code> otherwise
   */
  private boolean isMapDownloading(final DeepMap map) {
    // An invalid map is never reported as downloading; the lookup key is the full remote address,
    // built the same way downloadAndInstallMap builds it.
    if (!map.isValid(context))
      return false;

    String fullPath = _baseUrl + File.separator + map.getRemotePath();
    DeepMap downloadingMap = _downloadingMaps.get(fullPath);
    return map.equals(downloadingMap);
  }

  /** The map server address: the setting {@link #MAP_SERVER_URL_PROPERTY}, else the default. */
  private static String mapServerUrl() {
    return System.getProperty(MAP_SERVER_URL_PROPERTY, MAPPACK_URL);
  }

  private static void logDebug(final String msg) {
    Log.d(TAG, msg);
  }

  private static void logError(final String msg) {
    Log.e(TAG, msg);
  }

  /**
   * Saves an input stream into a file.
   *
   * @param in the input stream to read from
   * @param file the file to save into
   * @throws IOException Signals that an I/O exception has occurred.
   */
  private static void saveInputToFile(final InputStream in, final File file)
    throws IOException {
    // The streams are closed in nested finally blocks, so the input is closed even if the output
    // file cannot be opened; an error while closing the input is printed, not rethrown.
    try {
      OutputStream out = new FileOutputStream(file);
      try {
        int bytesRead;
        byte[] buffer = new byte[4096];

        // Copies in 4096-byte chunks until read returns -1 at end of stream.
        while ((bytesRead = in.read(buffer)) != -1) {
          out.write(buffer, 0, bytesRead);
        }
        out.flush();
      } finally {
        out.close();
      }
    } finally {
      try {
        in.close();
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Downloads the file from the given url into the map cache
   * @param urlString the complete URL string
   * @throws IOException Signals that an I/O exception has occurred.
   */
  private static void saveUrlToFile(Context context, String urlString) throws IOException {
    // Build and execute the request
    OkHttpClient client = new OkHttpClient();
    Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.url(urlString);
    Response response = client.newCall(requestBuilder.build()).execute();
    if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

    InputStream in = response.body().byteStream();
    // The response is stored in the map cache under the last path segment of the URL, and any
    // earlier copy is overwritten.
    String filename = Uri.parse(urlString).getLastPathSegment();

    File file = new File(DeepMap.getMapCachePath(context), filename);
    saveInputToFile(in, file);
  }

  /**
   * Returns the first remote map with the same customer and project and a later creationDate. If
   * the installed map has an empty project name, the first remote map in the list is returned
   * whatever its customer or date. If the fetch fails and gives null, or nothing matches, the
   * argument itself is returned, which means no newer map was found.
   */
  public DeepMap checkForUpdate(DeepMap installedMap) {
    List<DeepMap> remoteMaps = fetchAvailableMaps();
    if (remoteMaps != null) {
      // Find DeepMaps in the same project and check if there's a newer creation date.
      for (DeepMap map : remoteMaps) {
        if (map.customerName.equals(installedMap.customerName) &&
            map.projectName.equals(installedMap.projectName) &&
            map.creationDate > installedMap.creationDate) {
          return map;
        } else if (TextUtils.isEmpty(installedMap.projectName)) {
          // Local map widget, in which case projectName is left blank.  Any
          // remote map could theoretically be an update.
          return map;
        }
      }

    }
    return installedMap;
  }

  /**
   * Fetches the list of available maps for the specified
   * customer from the configured map server.
   *
   * @return a list of info about all available maps, or <code>null</code> on error
   */
  public List<DeepMap> fetchAvailableMaps() {
    // The address has the form base/customer/live-or-testing/maps.json; for example, customer
    // "demo" with isLive false gives base + "/demo/testing/maps.json".
    String remoteUrl = _baseUrl + "/" + _customerName + "/" + (_isLive ? "live" : "testing")
      + "/" + MAPS_CONFIG_FILENAME;
    // Any network, encoding, JSON or null-field failure in the block below returns null and leaves
    // _availableMaps as it was, so callers must handle a null result.
    List<DeepMap> maps = new ArrayList<DeepMap>();
    InputStream in = null;
    try {
      Gson gson = new Gson();

      // download map list
      OkHttpClient client = new OkHttpClient();
      Request.Builder requestBuilder = new Request.Builder();
      requestBuilder.url(remoteUrl);
      Response response = client.newCall(requestBuilder.build()).execute();
      if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

      in = response.body().byteStream();


      // The response is first saved to the cache file and then parsed from disk; the file is
      // deleted only after a successful parse.
      File mapJson = new File(DeepMap.getMapCachePath(context), MAPS_CONFIG_FILENAME);
      saveInputToFile(in, mapJson);

      JsonReader reader = new JsonReader(new InputStreamReader(
        new FileInputStream(mapJson),
        "UTF-8"
      ));
      MapList mapList = gson.fromJson(reader, MapList.class);
      reader.close();
      // getDeepMaps stamps every version with the customer, the project, the live flag and the
      // cache path.
      maps.addAll(mapList.getDeepMaps(context));

      mapJson.delete();

    } catch (JsonSyntaxException e) {
      e.printStackTrace();
      return null;
    } catch (NullPointerException e) {
      e.printStackTrace();
      return null;
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      return null;
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    } finally {
      // saveInputToFile has already closed this stream; any exception from this second close is
      // ignored.
      if (in != null) {
        try {
          in.close();
        } catch (IOException ex) {
        }
      }
    }
    // The cached list is replaced only after a successful fetch, so getAvailableMaps keeps
    // returning the previous result after a failure.
    _availableMaps.clear();
    _availableMaps.addAll(maps);
    return maps;
  }

  /**
   * Gets the available maps for a project from the list.
   *
   * @param projectName the project name. If <code>null</code> or empty, return the whole list
   * @return A list of the maps of the given project. If no matching map is found,
   *         the result is an empty list.
   */
  public List<DeepMap> getAvailableMaps(final String projectName) {
    // A non-empty project name gives a new filtered list; otherwise the internal list itself is
    // returned, and the next successful fetch clears and refills it.
    if (!TextUtils.isEmpty(projectName)) {
      ArrayList<DeepMap> result = new ArrayList<DeepMap>();
      for (DeepMap map : _availableMaps) {
        if (projectName.equals(map.projectName)) {
          result.add(map);
        }
      }
      return result;
    }
    return _availableMaps;
  }

  /**
   * Holds the map list parsed from the server's JSON.
   */
  private class MapList {
    /** The customer name. */
    @SerializedName("customer_name")
    String customer_name;
    /** The server instance, live or testing. */
    @SerializedName("instance")
    String instance;
    /** The list of maps of instance. */
    @SerializedName("maps")
    ArrayList<RemoteMap> maps;

    /**
     * Gets the deep maps from the list.
     *
     * @return the deep maps
     */
    List<DeepMap> getDeepMaps(final Context context) {
      // Flattens every version of every project into a single list. Each DeepMap built by Gson is
      // initialised with the list's customer name, its project's name, live when instance equals
      // "live", and its own comment and size, and its sourcePath is set to the map cache. For
      // example, two projects with 3 and 2 versions give 5 entries.
      String mapCachePath = DeepMap.getMapCachePath(context);
      ArrayList<DeepMap> mapList = new ArrayList<DeepMap>();
      for (RemoteMap map : maps) {
        for (DeepMap deepMap : map.versions) {
          deepMap.init(context, customer_name, map.project_name, "live".equals(instance), deepMap.mapComment,
              deepMap.size);
          deepMap.sourcePath = mapCachePath;
          mapList.add(deepMap);
        }
      }
      return mapList;
    }

    /**
     * A map entry of the remote list.
     */
    class RemoteMap {
      /** The project name. */
      @SerializedName("project_name")
      String project_name;
      /** The comment on the current map. */
      @SerializedName("current_map_comment")
      String current_map_comment;
      /** The versions of the map. */
      @SerializedName("versions")
      ArrayList<DeepMap> versions;
      /** The current map file. */
      @SerializedName("current_map_file")
      String current_map;
      /** When the current map was updated. */
      @SerializedName("current_map_updated")
      String current_map_updated;
    }

  }

  /**
   * Gson target for the customer project list, which keeps live and testing projects in separate
   * arrays.
   */
  private class ProjectList {
    @SerializedName("customer_name")
    String remoteCustomerName;

    @SerializedName("projects_live")
    ArrayList<DeepMap.DeepMapProject> projects_live;

    @SerializedName("projects_testing")
    ArrayList<DeepMap.DeepMapProject> projects_testing;

    /**
     * Gets the projects from the list.
     *
     * @return the projects
     */
    List<DeepMap.DeepMapProject> getProjects(final String customerName) {
      // Merges the live and testing arrays and sets isLive on each entry. The customer name comes
      // from the JSON, or from the argument when the JSON name is empty. last_update is parsed
      // with the pattern below in the device's default time zone, and an unparsable value becomes
      // 0.
      ArrayList<DeepMap.DeepMapProject> projectList = new ArrayList<DeepMap.DeepMapProject>();
      SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

      for (DeepMap.DeepMapProject project : projects_live) {
        project.isLive = true;
        project.customerName = TextUtils.isEmpty(remoteCustomerName) ? customerName : remoteCustomerName;
        try {
          project.lastUpdate = iso8601Format.parse(project.last_update).getTime();
        } catch (ParseException e) {
          project.lastUpdate = 0;
        }
        // Entries without a project name, a customer name or a positive timestamp are dropped,
        // although their fields have already been set above.
        if (TextUtils.isEmpty(project.projectName) || TextUtils.isEmpty(project.customerName) ||
          (project.lastUpdate <= 0)) {
          continue;
        }
        projectList.add(project);
      }
      // Testing projects follow the same rules as live ones; only isLive differs.
      for (DeepMap.DeepMapProject project : projects_testing) {
        project.isLive = false;
        project.customerName = TextUtils.isEmpty(remoteCustomerName) ? customerName : remoteCustomerName;
        try {
          project.lastUpdate = iso8601Format.parse(project.last_update).getTime();
        } catch (ParseException e) {
          project.lastUpdate = 0;
        }
        if (TextUtils.isEmpty(project.projectName) || TextUtils.isEmpty(project.customerName) ||
          (project.lastUpdate <= 0)) {
          continue;
        }
        projectList.add(project);
      }
      return projectList;
    }
  }

}
