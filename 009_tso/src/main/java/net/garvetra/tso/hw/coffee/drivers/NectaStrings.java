/*
 * Supplies the display texts a coffee machine shows in one language, so callers can match screen
 * lines against expected words. Each implementation returns fixed strings for prompts such as
 * select, heating or wait, and decode normalises raw screen text into the same alphabet and case
 * as those strings. MachineLanguage wraps a language code for use as a key and for showing its
 * name.
 */
package net.garvetra.tso.hw.coffee.drivers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public interface NectaStrings {

    public String choose();

    public String drink();

    public String milkClear();

    public String confirm();

    public String heating();

    public String take();

    public String _wait();

    public String trashBinFull();

    public String rebootingMachine();

    public String decode(String s);

    /**
     * Equality and hash code depend only on the language code, null included, so two instances
     * with the same code are interchangeable as map keys.
     */
    public class MachineLanguage {
        private String lang;

        public MachineLanguage(String lang) {
            super();
            this.lang = lang;
        }

        @Override
        public String toString() {
            // Shows the language name in the JVM's default locale; for "ru" with an English
            // default locale this is "Russian".
            return new Locale(lang).getDisplayLanguage();
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((lang == null) ? 0 : lang.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            MachineLanguage other = (MachineLanguage) obj;
            if (lang == null) {
                if (other.lang != null)
                    return false;
            } else if (!lang.equals(other.lang))
                return false;
            return true;
        }

        public String getLang() {
            return lang;
        }

    }

    /**
     * The English texts are plain uppercase words, so decode only uppercases the input, using the
     * default locale.
     */
    public static class NectaStringsEn implements NectaStrings {

        @Override
        public String choose() {
            return "SELECT";
        }

        @Override
        public String drink() {
            return "DRINK";
        }

        @Override
        public String milkClear() {
            return "???";
        }

        @Override
        public String confirm() {
            return "CONFIRM";

        }

        @Override
        public String heating() {
            return "HEATING";
        }

        @Override
        public String take() {
            return "TAKE";

        }

        @Override
        public String _wait() {
            return "WAIT";

        }

        @Override
        public String trashBinFull() {
            return "???";
        }

        @Override
        public String rebootingMachine() {

            return "Rebooting machine...";
        }

        @Override
        public String decode(String s) {
            return s.toUpperCase();
        }
    }

    public static class NectaStringsRu implements NectaStrings {
        /**
         * Filled by an instance initializer, so each instance has its own copy; keys are uppercase
         * Latin letters because decode uppercases before looking them up.
         */
        private Map<Character, Character> charMap = new HashMap<Character, Character>();
        {
            charMap.put('A', 'А');
            charMap.put('B', 'В');
            charMap.put('C', 'С');
            charMap.put('E', 'Е');
            charMap.put('H', 'Н');
            charMap.put('K', 'К');
            charMap.put('M', 'М');
            charMap.put('O', 'О');
            charMap.put('P', 'Р');
            charMap.put('T', 'Т');
            charMap.put('X', 'Х');
            charMap.put('Y', 'У');
        }

        @Override
        public String choose() {
            return "ВЫБЕРИТЕ";
        }

        @Override
        public String drink() {
            return "НАПИТОК";
        }

        @Override
        public String milkClear() {
            return "ОЧИСТ.МОЛ.ТРУБ";
        }

        @Override
        public String confirm() {
            return "ПОДТВЕРДИТЬ ?";

        }

        @Override
        public String heating() {
            return "НАГРЕВ ВОДЫ";
        }

        @Override
        public String take() {
            return "ВОЗЬМИТЕ";

        }

        @Override
        public String _wait() {
            return "ЖДИТЕ";

        }

        @Override
        public String trashBinFull() {
            return "МУСОРН.КОНТ.ПОЛОН";
        }

        @Override
        public String rebootingMachine() {
            return "Перезагрузка кофе-машины...";
        }

        /**
         * Uppercases the text, then swaps each Latin letter that has a Cyrillic look-alike for
         * that Cyrillic letter. For "take", uppercasing gives "TAKE"; T, A, K and E all have
         * entries, so every letter becomes Cyrillic and the result can match Cyrillic strings.
         * Letters without an entry, such as D, stay Latin.
         */
        @Override
        public String decode(String s) {
            StringBuilder u = new StringBuilder(s.toUpperCase());

            for (int i = 0; i < u.length(); i++) {
                Character c = charMap.get(u.charAt(i));
                if (c != null)
                    u.setCharAt(i, c);
            }
            return u.toString();
        }
    }
}
