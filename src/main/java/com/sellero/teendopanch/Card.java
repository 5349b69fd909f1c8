/*
 * Models one playing card as a suit and a value from 2 to 14, plus whether it is face up and which
 * Player threw it. It also resolves the card's drawable resource id through the given Context.
 * getCopy duplicates all four fields, while equals compares only suit and value.
 */
package com.sellero.teendopanch;

import android.content.Context;

public class Card {
    public enum CardType
    {
        HEARTS,
        SPADES,
        CLUBS,
        DIAMONDS,
    }
    public CardType cardType = CardType.HEARTS;
    public int value = 0;

    public boolean isUp = false;
    public Player thrownBy = null;

    public Card(CardType cardType, int value) {
        this.cardType = cardType;
        this.value = value;
    }

    /**
     * Builds the resource name from a suit prefix plus a rank, with 11 to 14 written as j, q, k
     * and a; for example SPADES 12 gives card_spades_q. Returns 0 for a null suit or for a value
     * outside 2..14.
     */
    public int getImageResource(Context context)
    {
        int res = 0;
        if(cardType != null && value > 1 && value < 15) {
            String resource_name = "";
            switch (cardType)
            {
                case HEARTS:
                    resource_name = "card_hearts_";
                    break;
                case SPADES:
                    resource_name = "card_spades_";
                    break;
                case CLUBS:
                    resource_name = "card_clubs_";
                    break;
                case DIAMONDS:resource_name = "card_diamond_";
                    break;
            }
            if(resource_name.trim().length() > 0) {
                resource_name = resource_name + (value == 11 ? "j" : (value == 12 ? "q" : (value == 13 ? "k" : (value == 14 ? "a" : value))));
                res = context.getResources().getIdentifier(resource_name, "drawable", context.getPackageName());
            }
        }
        return res;
    }

    public Card getCopy()
    {
         Card c = new Card(cardType, value);
         c.isUp = isUp;
         c.thrownBy = thrownBy;
         return c;
    }

    /**
     * Ignores isUp and thrownBy, and c must not be null.
     */
    public boolean equals(Card c)
    {
        if(c.value == this.value && c.cardType == this.cardType)
            return true;
        else
            return false;
    }

    public String toString() {
        return cardType+" - "+value;
    }
}
