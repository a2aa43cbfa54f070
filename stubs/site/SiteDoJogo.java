// Stand-in do site do jogo e do seu servidor de login, que não podem ser obtidos daqui. Um servidor
// HTTP em 127.0.0.1 que responde pelo caminho, seja qual for o host pedido: com http.proxyHost e
// http.proxyPort da JVM apontados para ele, os hosts do site (os domínios de TRUSTED) chegam aqui.
// Usa um ServerSocket, e não o com.sun.net.httpserver, porque este reescreve "Set-Cookie" como
// "Set-cookie", e o HttpURLConnection da JVM (ao contrário do Android) busca o nome exato.
//   java -cp target/classes site.SiteDoJogo PORTA      (0: qualquer porta; imprime a porta)
// Caminhos:
//   /login?token=T        cria a sessão (cookie "sessao") e redireciona para /entrar;
//                         com &direto=1 redireciona já para o game.jsp; token vazio: sem sessão.
//   /entrar               com a sessão, página que nomeia o game.jsp?user=...&amp;key=...;
//                         sem ela, 403 com HTML e sem link do jogo.
//   outro com "login"     a tela de login (e-mail e senha).
package site;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SiteDoJogo {
    private static final SecureRandom SORTE = new SecureRandom();

    // sessão -> { user, key }
    private final Map<String, String[]> sessoes = new ConcurrentHashMap<String, String[]>();

    public static void main(String[] args) throws IOException {
        ServerSocket s = iniciar(Integer.parseInt(args.length > 0 ? args[0] : "0"));
        System.out.println("site do jogo em http://127.0.0.1:" + s.getLocalPort() + "/");
    }

    // Atende numa thread própria até o socket ser fechado.
    public static ServerSocket iniciar(int porta) throws IOException {
        final SiteDoJogo site = new SiteDoJogo();
        final ServerSocket s = new ServerSocket(porta, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            while (!s.isClosed()) {
                try (Socket c = s.accept()) {
                    site.atender(c);
                } catch (Exception fim) { }
            }
        }, "site-do-jogo").start();
        return s;
    }

    private void atender(Socket c) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "ISO-8859-1"));
        // "GET /caminho HTTP/1.1", ou a URL inteira quando o pedido vem pelo proxy.
        URI uri = URI.create(in.readLine().split(" ")[1]);
        String cookies = "";
        for (String h; (h = in.readLine()) != null && h.length() > 0; ) {
            if (h.toLowerCase().startsWith("cookie:")) cookies = h.substring(7).trim();
        }
        String path = uri.getPath();
        String query = uri.getRawQuery();
        OutputStream out = c.getOutputStream();
        if (path.equals("/login") && query != null && query.contains("token=")) {
            String token = param(query, "token");
            String destino = "/entrar";
            String extra = "";
            if (token.length() > 0) {
                String id = hex(16);
                String[] conta = { String.valueOf(Math.abs(token.hashCode() % 1000000)), hex(12) };
                sessoes.put(id, conta);
                extra = "Set-Cookie: sessao=" + id + "; Path=/\r\n";
                if ("1".equals(param(query, "direto"))) destino = jogo(conta).replace("&amp;", "&");
            }
            responder(out, "302 Found", extra + "Location: " + destino + "\r\n", null, "");
        } else if (path.equals("/entrar")) {
            String[] conta = sessoes.get(cookie(cookies));
            if (conta == null) {
                responder(out, "403 Forbidden", "", "text/html; charset=ISO-8859-1",
                        "<html><head></head><body>Sess\u00e3o expirada</body></html>");
            } else {
                responder(out, "200 OK", "", "text/html; charset=utf-8", "<html><head></head><body>"
                        + "<a href=\"" + jogo(conta) + "\">Jogar</a></body></html>");
            }
        } else if (path.contains("login")) {
            responder(out, "200 OK", "", "text/html; charset=utf-8",
                    "<html><head><title>Login</title></head>"
                    + "<body><form><input type=\"email\" name=\"email\">"
                    + "<input type=\"password\" name=\"senha\"></form></body></html>");
        } else {
            responder(out, "404 Not Found", "", "text/plain", "nada aqui");
        }
    }

    private static String jogo(String[] conta) {
        return "/s1/game.jsp?user=" + conta[0] + "&amp;key=" + conta[1];
    }

    private static String param(String query, String nome) {
        for (String p : query.split("&")) {
            if (p.startsWith(nome + "=")) return p.substring(nome.length() + 1);
        }
        return "";
    }

    private static String cookie(String header) {
        for (String c : header.split(";")) {
            if (c.trim().startsWith("sessao=")) return c.trim().substring(7);
        }
        return "";
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        SORTE.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static void responder(OutputStream out, String status, String headers, String type,
            String corpo) throws IOException {
        byte[] data = corpo.getBytes(type != null && type.contains("ISO-8859-1") ? "ISO-8859-1" : "UTF-8");
        String cabecalho = "HTTP/1.1 " + status + "\r\n" + headers
                + (type != null ? "Content-Type: " + type + "\r\n" : "")
                + "Content-Length: " + data.length + "\r\nConnection: close\r\n\r\n";
        out.write(cabecalho.getBytes("ISO-8859-1"));
        out.write(data);
        out.flush();
    }
}
