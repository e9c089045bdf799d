package fr.ixbetro.ariane;

/**
 * Définit une tournee dans une liste de tournees ou une position ou livrer.
 */

public class Item {
    String id;
    String titre;
    String contenu;
    String couleur;

    /**
     * Stays null for a tour, and ItemActivity relies on that to tell tours from delivery points.
     */
    String gps;
    String details;
    String site;

    String url;
    double lat;
    double lon;

    public Item(final String pId, final String pTitre, final String pContenu, final String pCouleur) {
        id = pId;
        titre = pTitre;
        contenu = pContenu;
        couleur = pCouleur;
    }

}
