package de.brilaro.cewe.prints;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One row of the semicolon-separated article table. Every field is boxed; readFromCSV fills all of
 * them but the page counts, which are null for all but photo books.
 */
public class Article
{
    private        Integer artgrpID;
    private        String  artgrpName;
    private        String  subGroup;
    private        Integer opsArtID;
    private        String  deName;
    private        String  opsName;
    private        String  orderTXT;                   //ORDERTXT-Legende
    private        Integer fc_icos_id;                // Cover Vorder/Rückseitenicon
    private        Integer fm_icos_id;               //Photo Order Begleitbrief - Zusatzinformation Vorder/Rückseiten-Icon (Legende)
    private        Integer cc_icos_id;               //Cover Spine or Inside Cover (DE)
    private        Integer cm_icos_id;              // PDS (optional)
    private        Integer fo_icos_id;              //Special finish (DE)
    private        Integer ko_icos_id;              //Innenseiten die Umschlag verwenden. (DE)
    private        Integer kc_icos_id;   //Nur Innenseiten Icons (z.B. Umschlag)
    private        Integer dc_icos_id;   //Seitenanzahl / Flaechen (DE)
    private        Integer wc_icos_id;                   // Erstellungszeit
    private        Integer ft_icos_id;                 //Fade Transitions (DE)
    private        Integer ipsProductID;
    private        Integer euroArtID;
    private        Integer heightInMM;
    private        Integer widthInMM;
    private        Integer DPI;                                 // notwendig für Anzeige des DPI Wertes in Fotowelt
    private        Integer DPIGreen;                            // notwendig für Bestimmung der DPI Farbe in Fotowelt
    private        Integer DPIYellow;                           // notwendig für Bestimmung der DPI Farbe in Fotowelt
    private        Integer minimunFontsizeInPt;                 // notwendig für Bestimmung der Mindestschriftgröße in Fotowelt
    private        String  cover;                               // nichtveränderliche cover Definition für Fotowelt
    private        String  materialType;                        //leer, alle, Fotobuch, Leinwand, Flyer, Calendar (DE)
    private        String  formatType;                          //leer, quadratisch, horizontal, vertikal , für das aktuelle Projekt (DE)
    private        Integer minPages;                            // minimale Seitenzahl für Fotobuch, ansonsten leer
    private        Integer maxPages;                            // maximale Seitenzahl für Fotobuch, ansonsten leer
    private        Boolean design;                              //true bedeutet, dass das Design Modul benutzt werden kann
    private        Boolean video;                               //true bedeutet, dass das Video Modul benutzt werden kann
    private        Boolean map;                                 //true bedeutet, dass das Karten Modul benutzt werden kann
    private        Boolean motif;                               //true bedeutet, dass das Motiv Modul benutzt werden kann
    private        Boolean giftBox;                             //true bedeutet, dass Geschenkbox Option ausgewählt werden kann
    private        Integer retailPriceInCt;
    private        Boolean express;                             //true bedeutet, dass Blitz Option ausgewählt werden kann

    /**
     * Returns the rows in file order. The first line is dropped as a header without being checked,
     * so an empty or header-only file gives an empty list. The file is read with the platform
     * default charset. Any bad row throws, the reader is still closed, and no partial list is
     * returned.
     */
    public static List<Article> readFromCSV(File file) throws IOException {
        List<Article> array = new ArrayList<>();

        try(BufferedReader reader = new BufferedReader(new FileReader(file));) {
            reader.readLine(); //throw first line

            String line;
            while((line = reader.readLine()) != null) {
                // The negative limit keeps trailing empty strings, so a row whose last cells are
                // empty still yields all of its fields. A blank line splits to one field and is
                // rejected by the check below.
                String arr[] = line.split(";", -1);

                Article article = new Article();
                // 37 is the number of indices 0..36 read below. A new column means changing this
                // count and the assignments together.
                if(arr.length != 37){
                    throw new IllegalArgumentException("your csv should have 37 fields. You submitted: "+arr.length+" fields.");
                }
                // Numeric cells are trimmed, then parsed with Integer.parseInt. An empty (but for
                // the page counts) or non-integer cell, such as "12.5", throws
                // NumberFormatException and aborts the whole file.
                article.artgrpID = Integer.parseInt(arr[0].trim());
                // Text cells are stored exactly as split, so surrounding spaces stay in the value.
                article.artgrpName = arr[1];
                article.subGroup = arr[2];
                article.opsArtID = Integer.parseInt(arr[3].trim());
                article.deName = arr[4];
                article.opsName = arr[5];
                article.orderTXT = arr[6];
                article.fc_icos_id = Integer.parseInt(arr[7].trim());
                article.fm_icos_id = Integer.parseInt(arr[8].trim());
                article.cc_icos_id = Integer.parseInt(arr[9].trim());
                article.cm_icos_id = Integer.parseInt(arr[10].trim());
                article.fo_icos_id = Integer.parseInt(arr[11].trim());
                article.ko_icos_id = Integer.parseInt(arr[12].trim());
                article.kc_icos_id = Integer.parseInt(arr[13].trim());
                article.dc_icos_id = Integer.parseInt(arr[14].trim());
                article.wc_icos_id = Integer.parseInt(arr[15].trim());
                article.ft_icos_id = Integer.parseInt(arr[16].trim());
                article.ipsProductID = Integer.parseInt(arr[17].trim());
                article.euroArtID = Integer.parseInt(arr[18].trim());
                article.heightInMM = Integer.parseInt(arr[19].trim());
                article.widthInMM = Integer.parseInt(arr[20].trim());
                article.DPI = Integer.parseInt(arr[21].trim());
                article.DPIGreen = Integer.parseInt(arr[22].trim());
                article.DPIYellow = Integer.parseInt(arr[23].trim());
                article.minimunFontsizeInPt = Integer.parseInt(arr[24].trim());
                article.cover = arr[25];
                article.materialType = arr[26];
                article.formatType = arr[27];
                // The page counts are empty for all but photo books and then stay null.
                article.minPages = arr[28].trim().isEmpty() ? null : Integer.parseInt(arr[28].trim());
                article.maxPages = arr[29].trim().isEmpty() ? null : Integer.parseInt(arr[29].trim());
                // A flag is true only when its trimmed cell contains an uppercase X somewhere. "X"
                // and " XX " give true, while "x", "ja" and empty give false. The result is never
                // null.
                article.design = arr[30].trim().contains("X");
                article.video = arr[31].trim().contains("X");
                article.map = arr[32].trim().contains("X");
                article.motif = arr[33].trim().contains("X");
                article.giftBox = arr[34].trim().contains("X");
                article.retailPriceInCt = Integer.parseInt(arr[35].trim());
                article.express = arr[36].trim().contains("X");
                array.add(article);
            }
        }
        return array;
    }

    public Integer getArtgrpID() {
        return artgrpID;
    }

    public void setArtgrpID(Integer artgrpID) {
        this.artgrpID = artgrpID;
    }

    public String getArtgrpName() {
        return artgrpName;
    }

    public void setArtgrpName(String artgrpName) {
        this.artgrpName = artgrpName;
    }

    public String getSubGroup() {
        return subGroup;
    }

    public void setSubGroup(String subGroup) {
        this.subGroup = subGroup;
    }

    public Integer getOpsArtID() {
        return opsArtID;
    }

    public void setOpsArtID(Integer opsArtID) {
        this.opsArtID = opsArtID;
    }

    public String getDeName() {
        return deName;
    }

    public void setDeName(String deName) {
        this.deName = deName;
    }

    public String getOpsName() {
        return opsName;
    }

    public void setOpsName(String opsName) {
        this.opsName = opsName;
    }

    public String getOrderTXT() {
        return orderTXT;
    }

    public void setOrderTXT(String orderTXT) {
        this.orderTXT = orderTXT;
    }

    public Integer getFc_icos_id() {
        return fc_icos_id;
    }

    public void setFc_icos_id(Integer fc_icos_id) {
        this.fc_icos_id = fc_icos_id;
    }

    public Integer getFm_icos_id() {
        return fm_icos_id;
    }

    public void setFm_icos_id(Integer fm_icos_id) {
        this.fm_icos_id = fm_icos_id;
    }

    public Integer getCc_icos_id() {
        return cc_icos_id;
    }

    public void setCc_icos_id(Integer cc_icos_id) {
        this.cc_icos_id = cc_icos_id;
    }

    public Integer getCm_icos_id() {
        return cm_icos_id;
    }

    public void setCm_icos_id(Integer cm_icos_id) {
        this.cm_icos_id = cm_icos_id;
    }

    public Integer getFo_icos_id() {
        return fo_icos_id;
    }

    public void setFo_icos_id(Integer fo_icos_id) {
        this.fo_icos_id = fo_icos_id;
    }

    public Integer getKo_icos_id() {
        return ko_icos_id;
    }

    public void setKo_icos_id(Integer ko_icos_id) {
        this.ko_icos_id = ko_icos_id;
    }

    public Integer getKc_icos_id() {
        return kc_icos_id;
    }

    public void setKc_icos_id(Integer kc_icos_id) {
        this.kc_icos_id = kc_icos_id;
    }

    public Integer getDc_icos_id() {
        return dc_icos_id;
    }

    public void setDc_icos_id(Integer dc_icos_id) {
        this.dc_icos_id = dc_icos_id;
    }

    public Integer getWc_icos_id() {
        return wc_icos_id;
    }

    public void setWc_icos_id(Integer wc_icos_id) {
        this.wc_icos_id = wc_icos_id;
    }

    public Integer getFt_icos_id() {
        return ft_icos_id;
    }

    public void setFt_icos_id(Integer ft_icos_id) {
        this.ft_icos_id = ft_icos_id;
    }

    public Integer getIpsProductID() {
        return ipsProductID;
    }

    public void setIpsProductID(Integer ipsProductID) {
        this.ipsProductID = ipsProductID;
    }

    public Integer getEuroArtID() {
        return euroArtID;
    }

    public void setEuroArtID(Integer euroArtID) {
        this.euroArtID = euroArtID;
    }

    public Integer getHeightInMM() {
        return heightInMM;
    }

    public void setHeightInMM(Integer heightInMM) {
        this.heightInMM = heightInMM;
    }

    public Integer getWidthInMM() {
        return widthInMM;
    }

    public void setWidthInMM(Integer widthInMM) {
        this.widthInMM = widthInMM;
    }

    public Integer getDPI() {
        return DPI;
    }

    public void setDPI(Integer DPI) {
        this.DPI = DPI;
    }

    public Integer getDPIGreen() {
        return DPIGreen;
    }

    public void setDPIGreen(Integer DPIGreen) {
        this.DPIGreen = DPIGreen;
    }

    public Integer getDPIYellow() {
        return DPIYellow;
    }

    public void setDPIYellow(Integer DPIYellow) {
        this.DPIYellow = DPIYellow;
    }

    public Integer getMinimunFontsizeInPt() {
        return minimunFontsizeInPt;
    }

    public void setMinimunFontsizeInPt(Integer minimunFontsizeInPt) {
        this.minimunFontsizeInPt = minimunFontsizeInPt;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getMaterialType() {
        return materialType;
    }

    public void setMaterialType(String materialType) {
        this.materialType = materialType;
    }

    public String getFormatType() {
        return formatType;
    }

    public void setFormatType(String formatType) {
        this.formatType = formatType;
    }

    public Integer getMinPages() {
        return minPages;
    }

    public void setMinPages(Integer minPages) {
        this.minPages = minPages;
    }

    public Integer getMaxPages() {
        return maxPages;
    }

    public void setMaxPages(Integer maxPages) {
        this.maxPages = maxPages;
    }

    public Boolean getDesign() {
        return design;
    }

    public void setDesign(Boolean design) {
        this.design = design;
    }

    public Boolean getVideo() {
        return video;
    }

    public void setVideo(Boolean video) {
        this.video = video;
    }

    public Boolean getMap() {
        return map;
    }

    public void setMap(Boolean map) {
        this.map = map;
    }

    public Boolean getMotif() {
        return motif;
    }

    public void setMotif(Boolean motif) {
        this.motif = motif;
    }

    public Boolean getGiftBox() {
        return giftBox;
    }

    public void setGiftBox(Boolean giftBox) {
        this.giftBox = giftBox;
    }

    public Integer getRetailPriceInCt() {
        return retailPriceInCt;
    }

    public void setRetailPriceInCt(Integer retailPriceInCt) {
        this.retailPriceInCt = retailPriceInCt;
    }

    public Boolean getExpress() {
        return express;
    }

    public void setExpress(Boolean express) {
        this.express = express;
    }
}
