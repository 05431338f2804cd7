package de.brilaro.core.i18n;

import de.brilaro.core.lang.NotYetImplementedException;

public class CurrencyConverter{


    /**
     * Throws NotYetImplementedException for UNKOWN.
     */
    public static Money convertMoneyToEuro(Money money){
        return convertCurrency(money, CurrencyCode.EUR);
    }


    /**
     * Converts a {@link Money moneywise} amount to a other currency
     *
     * @param money the {@link Money moneywise} amount
     * @param c     the currency to convert to
     * @return the {@link Money moneywise} amount converted to the currency
     */
    public static Money convertCurrency(Money money, CurrencyCode c){
        // Same currency returns the given instance unconverted. This includes UNKOWN to UNKOWN.
        if(money.currency == c){
            return money;
        }

        // Only EUR is a supported target. Any other target throws even when the source is EUR.
        switch(c){
            case EUR:{ //only conversion to euro is supported
                double factor; //factor
                double value;
                // Each factor is the EUR value of one unit of the source currency.
                switch(money.currency){
                    case HRK: //kuna
                        value = money.getValue();
                        factor = 0.131469473;
                        break;
                    case RSD: //serbic dinar
                        value = money.getValue();
                        factor = 0.00827944988;
                        break;
                    case BRL: //brazilian real
                        value = money.getValue();
                        factor = 0.309395905;
                        break;
                    case NOK: //norwegian krone
                        value = money.getValue();
                        factor = 0.117952611;
                        break;
                    case CHF: //swiss franc
                        value = money.getValue();
                        factor = 0.964811594;
                        break;
                    case GBP: //great britain pound
                        value = money.getValue();
                        factor = 1.39116632;
                        break;
                    case CZK: //czech krone
                        value = money.getValue();
                        factor = 0.0364435243;
                        break;
                    case PLN: //polish zloty
                        value = money.getValue();
                        factor = 0.249596503;
                        break;
                    case DKK: //danish krone
                        value = money.getValue();
                        factor = 0.134041868;
                        break;
                    case SEK: //swedish krone
                        value = money.getValue();
                        factor = 0.106920635;
                        break;
                    case RON: //leu becomes ron (romanian new leu)
                        value = money.getValue();
                        factor = 0.226410858;
                        break;
                    case HUF: //hungary forint
                        value = money.getValue();
                        factor = 0.00332827237;
                        break;
                    case TRY: //turkish lira
                        value = money.getValue();
                        factor = 0.340125144;
                        break;
                    case USD: //united states dollar
                        value = money.getValue();
                        factor = 0.9614;
                        break;
                    case CAD: //canadian dollar
                        value = money.getValue();
                        factor = 0.719;
                        break;
                    case EUR:
                    case UNKOWN:
                    default:
                        throw new NotYetImplementedException("conversion from " + money.currency + " to " + CurrencyCode.EUR + " supported");
                }
                //truncated to an int amount
                return Money.moneyOf(c, (int) (value * factor));
            }
            default:
                throw new NotYetImplementedException("only conversion to " + CurrencyCode.EUR + " is implemented yet");
        }
    }
}
