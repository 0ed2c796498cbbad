// Stand-in for the photo service (PocketPicturesServlet), which is not part of this project.
// A small replacement written from the MIDlet's requests: it logs users in from a users file,
// hands each session the URLs of the PNG files of a pictures folder in turn, serves those
// files, and prints logged messages. Every request carries its command in the "command" header.
// Start: java stubs/PocketPicturesServlet.java [port] [users file] [pictures folder]
// (defaults: 80, stubs/users.txt, stubs/pictures)

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PocketPicturesServlet
{
    static final String SERVLET_PATH = "/photoservice/PocketPicturesServlet";
    static final String PICTURES_PATH = "/photoservice/pictures/";
    static final String SESSION_PART = ";jsessionid=";

    public static void main(String[] args) throws IOException
    {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 80,
            args.length > 1 ? args[1] : "stubs/users.txt",
            args.length > 2 ? args[2] : "stubs/pictures");
    }

    static HttpServer start(int port, String usersFile, String picturesFolder) throws IOException
    {
        // Users: one name and key a line
        final Properties users = new Properties();
        try (FileReader reader = new FileReader(usersFile))
        {
            users.load(reader);
        }

        // Pictures: the PNG files of the folder, in name order
        final File[] pictures = new File(picturesFolder).listFiles((folder, name) -> name.endsWith(".png"));
        Arrays.sort(pictures);

        // Session id -> how many picture URLs that session has been given
        final Map<String, Integer> sessions = new ConcurrentHashMap<>();

        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);

        //////////////////////
        // Servlet commands //
        //////////////////////

        server.createContext(SERVLET_PATH, exchange ->
        {
            Headers headers = exchange.getRequestHeaders();
            String command = headers.getFirst("command");
            String path = exchange.getRequestURI().getRawPath();
            int sessionStart = path.indexOf(SESSION_PART);
            String session = sessionStart < 0 ? null : path.substring(sessionStart + SESSION_PART.length());

            if ("login".equals(command))
            {
                String userName = headers.getFirst("user-name");
                String authKey = headers.getFirst("auth-key");

                if (userName != null && authKey != null && authKey.equals(users.getProperty(userName)))
                {
                    String id = UUID.randomUUID().toString().replace("-", "");
                    sessions.put(id, 0);
                    reply(exchange, 200, "text/plain", "t " + SESSION_PART + id);
                }
                else
                {
                    reply(exchange, 200, "text/plain", "f ");
                }
            }
            else if (session == null || !sessions.containsKey(session))
            {
                reply(exchange, 403, "text/plain", "");
            }
            else if ("get-picture-url".equals(command))
            {
                int turn = sessions.merge(session, 1, Integer::sum) - 1;
                reply(exchange, 200, "text/plain", "http://" + headers.getFirst("Host") + PICTURES_PATH
                    + pictures[turn % pictures.length].getName());
            }
            else if ("log-message".equals(command))
            {
                System.out.println(session + ": " + headers.getFirst("message"));
                reply(exchange, 200, "text/plain", "");
            }
            else
            {
                reply(exchange, 400, "text/plain", "");
            }
        });

        //////////////
        // Pictures //
        //////////////

        server.createContext(PICTURES_PATH, exchange ->
        {
            String name = exchange.getRequestURI().getPath().substring(PICTURES_PATH.length());

            for (File picture : pictures)
            {
                if (picture.getName().equals(name))
                {
                    reply(exchange, 200, "image/png", Files.readAllBytes(picture.toPath()));
                    return;
                }
            }
            reply(exchange, 404, "text/plain", "");
        });

        server.start();
        return server;
    }

    static void reply(HttpExchange exchange, int status, String type, String body) throws IOException
    {
        reply(exchange, status, type, body.getBytes("UTF-8"));
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);

        try (OutputStream output = exchange.getResponseBody())
        {
            output.write(body);
        }
    }
}
