// Stand-in for the drone's camera (a plain stand-in for tests and the start, on loopback; not a
// rebuilt device): the command channel that EnhancedCamera and AlternateCameraController speak,
// the media files over HTTP and over FTP (Apache FtpServer), and the HTTP firmware upload.
package com.dalrorio.drone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves a folder: photos in mnt/photo, videos in mnt/video, uploaded firmware in tmp. On
 * 127.0.0.1, ports picked at start:
 * - commands: each POST to http://127.0.0.1:cmdPort/ carries one {"CMD":n,"PARAM":p} and gets one
 *   line {"RESULT":100 or 101,"PARAM":payload}, answered from the camera's state;
 * - media: GET http://127.0.0.1:httpPort/DCIM/PHOTO/name and /DCIM/MOVIE/name; a multipart POST
 *   to / saves its file in tmp;
 * - FTP on ftpPort, user AW819, the folder as root.
 */
public class CameraStandIn {
    public static final String VERSION = "1.0.3";
    public static final String SERIAL = "SN0001";
    public static final long TOTAL_SPACE = 8L << 30;

    public final File photos;
    public final File videos;
    public final File tmp;
    public int cmdPort;
    public int httpPort;
    public int ftpPort;

    private final File root;
    private int workMode = 0;
    private long recordStart = 0;
    private boolean tof = false;
    private String version = VERSION;
    private HttpServer commands;
    private HttpServer media;
    private FtpServer ftp;

    public CameraStandIn(File root) {
        this.root = root;
        photos = new File(root, "mnt/photo");
        videos = new File(root, "mnt/video");
        tmp = new File(root, "tmp");
        photos.mkdirs();
        videos.mkdirs();
        tmp.mkdirs();
    }

    public void start() throws Exception {
        commands = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        commands.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String request = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                String reply;
                try {
                    reply = answer(new JSONObject(request)) + "\n";
                } catch (Exception e) {
                    reply = "{\"RESULT\":101}\n";
                }
                respond(ex, 200, reply.getBytes(StandardCharsets.UTF_8));
            }
        });
        commands.start();
        cmdPort = commands.getAddress().getPort();

        media = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        media.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                if (ex.getRequestMethod().equals("POST")) {
                    respond(ex, upload(ex) ? 200 : 400, new byte[0]);
                    return;
                }
                String path = ex.getRequestURI().getPath();
                File file = null;
                if (path.startsWith("/DCIM/PHOTO/")) {
                    file = new File(photos, path.substring(12));
                } else if (path.startsWith("/DCIM/MOVIE/")) {
                    file = new File(videos, path.substring(12));
                }
                if (file == null || !file.isFile()) {
                    respond(ex, 404, new byte[0]);
                } else {
                    respond(ex, 200, Files.readAllBytes(file.toPath()));
                }
            }
        });
        media.start();
        httpPort = media.getAddress().getPort();

        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("AW819");
        user.setPassword("<FTP_PASSWORD>");
        user.setHomeDirectory(root.getAbsolutePath());
        user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
        users.save(user);
        factory.setUserManager(users);
        ftp = factory.createServer();
        ftp.start();
        ftpPort = factory.getListener("default").getPort();
    }

    public void stop() {
        commands.stop(0);
        media.stop(0);
        ftp.stop();
    }

    /** Sets the firmware version that the camera reports, as an older or newer drone's. */
    public synchronized void setVersion(String version) {
        this.version = version;
    }

    /** The requests received, as "CMD PARAM" ("CMD" alone without a PARAM). */
    public final List<String> requests = new CopyOnWriteArrayList<String>();

    private synchronized String answer(JSONObject request) throws Exception {
        int cmd = request.getInt("CMD");
        requests.add((cmd + " " + request.opt("PARAM")).replace(" null", ""));
        switch (cmd) {
            case 0: // format
                for (File f : files(photos, videos)) {
                    f.delete();
                }
                return reply(100, null);
            case 2: // list: PARAM 2 photos, 1 videos
                JSONArray names = new JSONArray();
                for (File f : files(request.optInt("PARAM") == 2 ? photos : videos)) {
                    names.put(f.getName());
                }
                return reply(100, names);
            case 1: // capture
            case 14: // zoom in
            case 18: // exposure
            case 23: // photo
                return reply(100, null);
            case 3: // record start
                if (recordStart != 0) return reply(101, null);
                recordStart = System.currentTimeMillis();
                return reply(100, null);
            case 4: // record stop
                if (recordStart == 0) return reply(101, null);
                recordStart = 0;
                return reply(100, null);
            case 5: // seconds recorded
                return reply(100, recordStart == 0 ? 0 : (int) ((System.currentTimeMillis() - recordStart) / 1000));
            case 6: // set work mode
                workMode = request.getInt("PARAM");
                return reply(100, workMode);
            case 34: // work mode
                return reply(100, workMode);
            case 8:
                return reply(100, version);
            case 17:
                return reply(100, SERIAL);
            case 9: // storage
                long used = 0;
                for (File f : files(photos, videos)) {
                    used += f.length();
                }
                return reply(100, new JSONObject().put("free", TOTAL_SPACE - used).put("total", TOTAL_SPACE));
            case 19: // recording?
                return reply(100, recordStart != 0);
            case 22: // battery
                return reply(100, 87);
            case 27: // TOF toggle
                tof = request.getInt("PARAM") != 0;
                return reply(100, tof);
            case 28: // "id,arg" command string
                return reply(100, request.getString("PARAM"));
            case 44: // switch camera
                return reply(100, null);
            case 71: // upgrade from tmp/update-<ver>.zip
                JSONObject param = request.getJSONObject("PARAM");
                File zip = new File(tmp, "update-" + param.getString("ver") + ".zip");
                if (!zip.isFile() || !md5(zip).equals(param.getString("md5"))) return reply(101, null);
                version = param.getString("ver");
                return reply(100, null);
            default:
                return reply(101, null);
        }
    }

    private static String reply(int result, Object param) throws Exception {
        return new JSONObject().put("RESULT", result).putOpt("PARAM", param).toString();
    }

    private static List<File> files(File... dirs) {
        List<File> list = new ArrayList<File>();
        for (File dir : dirs) {
            File[] files = dir.listFiles();
            if (files != null) {
                list.addAll(Arrays.asList(files));
            }
        }
        Collections.sort(list);
        return list;
    }

    private static String md5(File file) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        return String.format("%032x", new BigInteger(1, digest));
    }

    /** Saves the one file of a multipart/form-data body in tmp under its filename. */
    private boolean upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(ex.getRequestBody());
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int name = text.indexOf("filename=\"");
        int start = text.indexOf("\r\n\r\n");
        int end = type == null ? -1 : text.lastIndexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9));
        if (name < 0 || start < 0 || end < start) {
            return false;
        }
        String fileName = text.substring(name + 10, text.indexOf('"', name + 10));
        Files.write(new File(tmp, fileName).toPath(), Arrays.copyOfRange(body, start + 4, end));
        return true;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static void respond(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
