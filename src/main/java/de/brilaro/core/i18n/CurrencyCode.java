/*
 * Lists the supported currencies with their names, symbols, numeric codes and countries; each
 * instance keeps only its symbol.
 */
package de.brilaro.core.i18n;

public enum CurrencyCode{
    HRK("Croatic Kuna","kn",191, CountryCode.HR),
    RSD("Serbic dinar","RSD",941, CountryCode.RS),
    BRL("Brazilian real","R$",986, CountryCode.BR),
    EUR("Euro","€",978, CountryCode.DE, CountryCode.AT),
    NOK("Norwegian krone","kr",578, CountryCode.NO),
    CHF("Swiss franc","CHF",756, CountryCode.CH),
    GBP("Great Britain Pound","£",826, CountryCode.GB),
    CZK("Koruna česká","Kč",203, CountryCode.CZ),
    PLN("Polish złoty","zł",985, CountryCode.PL),
    DKK("Danish krone","kr",208, CountryCode.DK, CountryCode.FO, CountryCode.GL),
    SEK("Swedish krona","kr",752, CountryCode.SE),
    RON("Leu","Lei",4217, CountryCode.RO),
    HUF("Forint","Ft",348, CountryCode.HU),
    TRY("Turkish Lira","TL",949, CountryCode.TR),
    USD("United States dollar","$",840, CountryCode.US),
    CAD("Canadian dollar","CA$",124, CountryCode.CA),

    UNKOWN("unkown","-",0);

    private String symbol;

    /**
     * Only symbol is stored; name, isoNumber and the countries are discarded after construction.
     */
    CurrencyCode(String name, String symbol, int isoNumber, CountryCode... countryCode){
        this.symbol = symbol;
    }

    public String getSymbol(){
        return symbol;
    }

    public String getISOCode(){
        // The ISO code is the constant's own name, so EUR yields "EUR".
        return name();
    }

    public static CurrencyCode getByCode(String code){
        try{
            // The match is exact and case-sensitive, so "eur" or null throws inside valueOf, and
            // the method returns null.
            return CurrencyCode.valueOf(CurrencyCode.class,code);
        }
        catch(Exception e){
            return null;
        }
    }
}
