/*
 * Remplaçant (stand-in) du serveur de répartition d'Ariane. Le vrai serveur commande les téléphones
 * des livreurs et n'est pas disponible ici : celui-ci, écrit d'après ce que l'application envoie et
 * lit, tient quelques livreurs, trois tournées et leurs points, enregistre les alertes (start,
 * arrived) et la dernière position de chaque livreur, et calcule chaque réponse de ce qu'il a reçu.
 * Il n'écoute que sur localhost. Lancement : java stubs/serveur/ServeurAriane.java 8089
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServeurAriane {

    private static final Pattern OBJET = Pattern.compile("\\{[^{}]*}");
    private static final Pattern ALERTE = Pattern.compile(
            "\"id\"\\s*:\\s*\"([^\"]*)\"\\s*,\\s*\"type\"\\s*:\\s*\"(start|arrived)\"");
    private static final String NOMBRE = "(-?[0-9.]+(?:E-?[0-9]+)?)";
    private static final Pattern POSITION = Pattern.compile(
            "\"Lat\"\\s*:\\s*" + NOMBRE + "\\s*,\\s*\"Long\"\\s*:\\s*" + NOMBRE);

    static final class Point {
        final String id, titre, contenu, gps;
        String etat = "attente";

        Point(String id, String titre, String contenu, String gps) {
            this.id = id;
            this.titre = titre;
            this.contenu = contenu;
            this.gps = gps;
        }

        String couleur() {
            switch (etat) {
                case "start": return "#BBDEFB";
                case "arrived": return "#C8E6C9";
                default: return "#FFF3E0";
            }
        }
    }

    static final class Tournee {
        final String id, titre, contenu, couleur, site, message;
        final List<Point> points = new ArrayList<>();

        Tournee(String id, String titre, String contenu, String couleur, String site, String message) {
            this.id = id;
            this.titre = titre;
            this.contenu = contenu;
            this.couleur = couleur;
            this.site = site;
            this.message = message;
        }

        Tournee point(String id, String titre, String contenu, String gps) {
            points.add(new Point(id, titre, contenu, gps));
            return this;
        }
    }

    private final Map<String, String> livreurs = Map.of("martin", "velo42", "durand", "camion7");
    private final Map<String, Tournee> tournees = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> positions = new HashMap<>();
    private final int port;

    ServeurAriane(int port) {
        this.port = port;
        ajoute(new Tournee("T1", "Croix-Rousse", "3 points, départ 8 h", "#FFE0B2", "Lyon 4e",
                "La boulangerie ferme à 12 h : livrez-la d'abord")
                .point("101", "Boulangerie Pain d'Or", "14 rue d'Austerlitz", "45.7745, 4.831")
                .point("102", "Pharmacie du Plateau", "2 place de la Croix-Rousse", "45.7749, 4.832")
                .point("103", "Librairie Passages", "11 rue de Cuire", "45.776, 4.829"));
        ajoute(new Tournee("T2", "Presqu'île", "2 points, départ 9 h", "#E1BEE7", "Lyon 2e",
                "Code de la porte rue Mercière : 1234")
                .point("201", "Fromagerie Bellecour", "5 place Bellecour", "45.7578, 4.832")
                .point("202", "Atelier Mercière", "40 rue Mercière", "45.7615, 4.8315"));
        ajoute(new Tournee("T3", "Gerland", "1 point, départ 14 h", "#DCEDC8", "Lyon 7e", "")
                .point("301", "Halle Tony Garnier", "20 place des Docteurs Mérieux", "45.7325, 4.823"));
    }

    private void ajoute(Tournee tournee) {
        tournees.put(tournee.id, tournee);
    }

    public static HttpServer demarre(int port) throws IOException {
        ServeurAriane serveur = new ServeurAriane(port);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", serveur::traite);
        http.start();
        journal("écoute sur http://localhost:" + port + "/");
        return http;
    }

    public static void main(String[] args) throws IOException {
        demarre(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
    }

    private static void journal(String texte) {
        System.out.println("[serveur] " + texte);
    }

    private synchronized void traite(HttpExchange echange) throws IOException {
        String chemin = echange.getRequestURI().getPath();
        String corps = new String(echange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        journal(echange.getRequestMethod() + " " + chemin + " " + corps);
        String reponse;
        String type = "application/json; charset=utf-8";
        int statut = 200;
        Map<String, String> params = formulaire(corps);
        Point page = chemin.startsWith("/point/") ? cherchePoint(chemin.substring(7)) : null;
        if (chemin.equals("/api/session-login") && echange.getRequestMethod().equals("POST")) {
            reponse = login(params);
        } else if (chemin.equals("/api/dispatcher") && echange.getRequestMethod().equals("POST")) {
            reponse = dispatcher(params);
        } else if (page != null) {
            type = "text/html; charset=utf-8";
            reponse = "<html><body><h1>" + html(page.titre) + "</h1><p>" + html(page.contenu)
                    + "</p><p>État : " + page.etat + "</p></body></html>";
        } else {
            statut = 404;
            reponse = "{\"msg\":\"inconnu\"}";
        }
        journal("-> " + reponse);
        byte[] octets = reponse.getBytes(StandardCharsets.UTF_8);
        echange.getResponseHeaders().set("Content-Type", type);
        echange.sendResponseHeaders(statut, octets.length);
        try (OutputStream sortie = echange.getResponseBody()) {
            sortie.write(octets);
        }
    }

    private String login(Map<String, String> params) {
        String login = params.getOrDefault("login", "");
        String passwd = params.getOrDefault("passwd", "");
        if (login.isEmpty() || passwd.isEmpty()) {
            return objet("code", 0, "msg", "Identifiant et mot de passe requis");
        }
        if (!passwd.equals(livreurs.get(login))) {
            return objet("code", 0, "msg", "Identifiant ou mot de passe incorrect");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, login);
        journal("session " + token + " ouverte pour " + login);
        return objet("code", 1, "msg", "Bienvenue " + login, "token", token, "droits", "livreur");
    }

    private String dispatcher(Map<String, String> params) {
        String login = sessions.get(params.getOrDefault("token", ""));
        if (login == null) {
            return objet("methode", "login", "msg", "Session inconnue : identifiez-vous");
        }
        Point depart = null;
        Matcher objets = OBJET.matcher(params.getOrDefault("msgs", ""));
        while (objets.find()) {
            Matcher alerte = ALERTE.matcher(objets.group());
            Matcher position = POSITION.matcher(objets.group());
            Point point = alerte.find() ? cherchePoint(alerte.group(1)) : null;
            if (point != null) {
                point.etat = alerte.group(2);
                journal(login + " : point " + point.id + " " + point.etat);
                if (point.etat.equals("start")) {
                    depart = point;
                }
            } else if (position.find()) {
                positions.put(login, position.group(1) + ", " + position.group(2));
                journal(login + " : position " + positions.get(login));
            } else {
                journal(login + " : ignoré " + objets.group());
            }
        }
        if (depart != null) {
            return objet("methode", "guideMe", "msg", "Départ vers " + depart.titre + " enregistré");
        }
        Tournee tournee = tournees.get(params.getOrDefault("id_tournee", ""));
        if (tournee == null) {
            List<String> data = new ArrayList<>();
            for (Tournee t : tournees.values()) {
                data.add(objet("id", t.id, "titre", t.titre, "contenu", t.contenu, "couleur", t.couleur));
            }
            return objet("methode", "choixTournee", "msg", "", "data", data);
        }
        List<String> data = new ArrayList<>();
        boolean finie = true;
        for (Point p : tournee.points) {
            finie &= p.etat.equals("arrived");
            data.add(objet("id", Integer.valueOf(p.id), "titre", p.titre, "contenu", p.contenu,
                    "couleur", p.couleur(), "gps", p.gps, "url", "http://localhost:" + port + "/point/" + p.id));
        }
        if (finie) {
            return objet("methode", "finTournee", "msg", "Tournée " + tournee.titre + " terminée : merci !");
        }
        return objet("methode", "listeItems", "msg", tournee.message, "site", tournee.site,
                "idTournee", tournee.id, "data", data);
    }

    private Point cherchePoint(String id) {
        for (Tournee t : tournees.values()) {
            for (Point p : t.points) {
                if (p.id.equals(id)) {
                    return p;
                }
            }
        }
        return null;
    }

    private static Map<String, String> formulaire(String corps) {
        Map<String, String> params = new HashMap<>();
        for (String paire : corps.split("&")) {
            int egal = paire.indexOf('=');
            if (egal > 0) {
                params.put(URLDecoder.decode(paire.substring(0, egal), StandardCharsets.UTF_8),
                        URLDecoder.decode(paire.substring(egal + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** Objet JSON des paires clé, valeur : les nombres tels quels, les listes d'objets en tableau. */
    @SuppressWarnings("unchecked")
    private static String objet(Object... paires) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < paires.length; i += 2) {
            Object valeur = paires[i + 1];
            json.append(i > 0 ? "," : "").append(chaine(paires[i].toString())).append(':');
            if (valeur instanceof List) {
                json.append('[').append(String.join(",", (List<String>) valeur)).append(']');
            } else {
                json.append(valeur instanceof Number ? valeur.toString() : chaine(valeur.toString()));
            }
        }
        return json.append('}').toString();
    }

    private static String chaine(String texte) {
        return "\"" + texte.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static String html(String texte) {
        return texte.replace("&", "&amp;").replace("<", "&lt;");
    }
}
