/*
 * Models a cash-register receipt: operation type, date and time, domain, line items, payments,
 * taxes and totals, each a public field left null until set. Money is held as Price, which splits
 * a BigDecimal into whole bills and hundredths in coins. DateTime splits a GregorianCalendar into
 * string date and time parts. Items wrap a Commodity with its own auxiliary attributes and taxes,
 * and Tax and Amount carry defaults. toString prints every top-level field except taxes.
 */
package net.garvetra.tso.core.server.req.rekassa;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class ReKNewTicketRequest {
	
	public enum OperationType {
		OPERATION_BUY,  //продажа/покупка
		OPERATION_BUY_RETURN, //возврат продажи/покупки
		OPERATION_SELL,
		OPERATION_SELL_RETURN,
	}
	
	public OperationType operation;
	
	/**
	 *"dateTime": {
    "date": {
      "year": "2018",
      "month": "8",
      "day": "18"
    },
    "time": {
      "hour": "15",
      "minute": "27",
      "second": "03"
    }
  },
	 *
	 */
	public DateTime dateTime;
	

	public static class DateTime {
		public static class DateType {
			public String year;
			public String month;
			public String day;
			
			/**
			 * Calendar.MONTH is zero-based, hence the +1: a calendar with MONTH 0 and DAY_OF_MONTH
			 * 5 gives month "1" and day "5". No zero padding is added.
			 */
			public DateType(GregorianCalendar date){
				this.year = "" + date.get(Calendar.YEAR);
				this.month = "" + (date.get(Calendar.MONTH) + 1);
				this.day = "" + date.get(Calendar.DAY_OF_MONTH);
			}
			
			@Override
			public String toString() {
				return "DateType [year=" + year + ", month=" + month + ", day="
						+ day + "]";
			}
			
			/**
			 * Joins day, month and year with dashes, giving "5-1-" followed by the year in the
			 * case above.
			 */
			public String toPlainString(){
				return day + "-" + month + "-" + year;
			}
		}
		
		public static class TimeType{
			public String hour;
			public String minute;
			public String second;
			/**
			 * HOUR_OF_DAY runs 0 to 23, and no padding is added: 15:07:03 gives hour "15", minute
			 * "7", second "3".
			 */
			public TimeType(GregorianCalendar date){
				this.hour = "" + date.get(Calendar.HOUR_OF_DAY);
				this.minute =  "" + date.get(Calendar.MINUTE);
				this.second =  "" + date.get(Calendar.SECOND);
			}
			
			@Override
			public String toString() {
				return "TimeType [hour=" + hour + ", minute=" + minute
						+ ", second=" + second + "]";
			}
			
			/**
			 * Joins with colons, giving "15:7:3" for the example above.
			 */
			public String toPlainString(){
				return hour + ":" + minute + ":" + second;
			}
		}
		
		public DateType date;
		public TimeType time;
		
		/**
		 * Both parts read the same calendar, so date and time describe one instant.
		 */
		public DateTime(GregorianCalendar _date) {
			this.date = new DateType(_date);
			this.time = new TimeType(_date);
		}

		@Override
		public String toString() {
			return "DateTime [date=" + date + ", time=" + time + "]";
		}
		
		
	}
	
	public static class Domain {
		/**
		 * Defaults to DOMAIN_SERVICES; nothing else in this class sets it.
		 */
		public String type = "DOMAIN_SERVICES";
	}
	
	public Domain domain;
	
	public static class Item {
		public enum Type {
			ITEM_TYPE_COMMODITY, //приход услуги
			ITEM_TYPE_STORNO_COMMODITY, //отмена прихода услуги		
			ITEM_TYPE_MARKUP, // надбавка
			ITEM_TYPE_STORNO_MARKUP, //отмена надбавки
			ITEM_TYPE_DISCOUNT, //скидка
			ITEM_TYPE_STORNO_DISCOUNT, // отмена скидки
		}
		
		public static class Commodity {
			public enum AuxiliaryKeys {
				UNIT_TYPE,		//тип единицы измерения
			}
			
			public enum UnitTypes {
				CUBIC_METER, //Кубометр
				DAY,  //день
				GRAM, //грамм
				HECTARE, //гектар
				HOUR, //час
				KILOGRAM, //килограмм
				KIT, //набор
				LITER, //литр
				METER, //метр
				MILLILITER, //миллилитр
				MONTH, //месяц
				ONE_SERVICE,
				PACKAGE, //упаковка
				PAIR, //пара
				PIECE, //штука
				RUNNING_METER, //погонный метр
				SQUARE_METER, //квадратный метр
				TON, //тонна
				;
				
				/**
				 * Maps a unit string to a unit type. Null, "offer.unit.noUnit" and any unlisted
				 * string all fall back to PIECE, so the method never returns null. "offer.unit.m"
				 * maps to RUNNING_METER, not METER.
				 */
				public static UnitTypes getByIRetailType(String type) {
					if (type == null) { 
						return PIECE;
					}
					switch (type) {
					case "offer.unit.piece": return PIECE; //Счётная единица
					case "offer.unit.kg": return KILOGRAM;
					case "offer.unit.m": return RUNNING_METER;
					case "offer.unit.litre": return LITER;
					case "offer.unit.ml": return MILLILITER;
					case "offer.unit.hour": return HOUR;
					case "offer.unit.noUnit": return PIECE;
					default: return PIECE;
					}
				}
			}
			
			public String name; // наименование позиции
			public String sectionCode; // код секции
			public Integer quantity; // количество
			public Price price; // цена за единицу без учета скидок и надбавок
			public Price sum; // цена с учетом скидок и надбавок
			/**
			 * Both lists start empty so entries can be added right away.
			 */
			public List<Auxiliary> auxiliary = new ArrayList<>(); //допреквизиты
			public List<Tax> taxes = new ArrayList<>();
			
			public static class Auxiliary {
				public String key;
				public String value;
				
				public Auxiliary(String key, String value){
					this.key = key;
					this.value = value;
				}
			}
		}

		/**
		 * A new item defaults to the plain commodity type; commodity stays null until set.
		 */
		public Type type = Type.ITEM_TYPE_COMMODITY;
		
		public Commodity commodity;
		
		public Item(){}

		@Override
		public String toString() {
			return "Item [type=" + type + ", commodity=" + commodity + "]";
		}
		
		
	}
	
	public List<Item> items;
	
/*	"payments": [
	{
	  "type": "PAYMENT_CASH",
	  "sum": {
	    "bills": "1200",
	    "coins": "00"
	  }
	},
	{
	  "type": "PAYMENT_CARD",
	  "sum": {
	    "bills": "1455",
	    "coins": "00"
	  }
	},
  ],*/
	
	public static class Payment {
		public enum PaymentType {
			PAYMENT_CASH, //наличные
			PAYMENT_CARD, // банковской картой
			PAYMENT_MOBILE // сотовая связь
		}
		
		public PaymentType type; 
		public Price sum;
		
		public Payment (PaymentType type, Price sum) {
			this.type = type;
			this.sum = sum;
		}

		@Override
		public String toString() {
			return "Payment [type=" + type + ", sum=" + sum + "]";
		}
		
		
	}
	
	public List<Payment> payments;
	
	public static class Tax {
		/**
		 * Defaults to VAT's code 100 and the STS taxation code 100. percent and sum stay null, and
		 * isInTotalSum stays false, until set.
		 */
		public int taxType = TaxTypeEnum.VAT.code; //VAT НДС 	
		public int taxationType = TaxationTypeEnum.STS.code;
		public Integer percent;
		public Price sum;  // сумма налога
		public boolean isInTotalSum; // true - учитывать ли данную ставку налога в итоговой сумме всего чека
	}
	
	public enum TaxTypeEnum {
		VAT (100), //НДС
		;
		
		public int code;
		
		TaxTypeEnum(int code){
			this.code = code;
		}
	}
	
	public enum TaxationTypeEnum {
		/**
		 * Codes run from 100 to 103 in declaration order.
		 */
		STS (100),
		RTS (101),
		TRFF (102),
		TRBP (103),
		;
		
		public int code;
		
		TaxationTypeEnum(int code){
			this.code = code;
		}
	}
	
	public List<Tax> taxes;
	
	public static class Amount {
		
		public static class Modifier {
			/**
			 * The name defaults to the Russian word for discount; sum has no default.
			 */
			public String name = "Скидка"; // наименование позиции 
			public Price sum; // значение скидки
		}
		
		/**
		 * The three totals start as zero Price objects (bills 0, coins 0). discount starts null
		 * and is left out of toString.
		 */
		public Price total = new Price(BigDecimal.ZERO); //Итоговая сумма по чеку
		public Price taken = new Price(BigDecimal.ZERO);//внесено наличными
		public Price change = new Price(BigDecimal.ZERO); //сдача
		public Modifier discount; 
		
		@Override
		public String toString() {
			return "Amount [total=" + total + ", taken=" + taken + ", change="
					+ change + "]";
		}
		
		
	}
	
	public Amount amounts;
	
	public static class Price {
		public BigInteger bills;
		public Integer coins;
		
		public Price(BigDecimal bills) {
			// Dividing by one splits off the integer part, and the fraction times 100 is truncated
			// by intValue. For 12.345 this gives bills 12 and coins 34. For -1.25 it gives bills
			// -1 and coins -25, since the remainder keeps the sign of the dividend.
			BigDecimal[] amounts = bills.divideAndRemainder(BigDecimal.ONE);
			this.bills = amounts[0].toBigInteger();
			this.coins = amounts[1].multiply(new BigDecimal(100)).intValue();
		}
		
		@Override
		public String toString() {
			return "Price [bills=" + bills + ", coins=" + coins + "]";
		}
	}
	
	@Override
	public String toString() {
		return "ReKNewTicketRequest [operation=" + operation + ", dateTime="
				+ dateTime + ", domain=" + domain + ", items=" + items
				+ ", payments=" + payments + ", amounts=" + amounts + "]";
	}
	
	
}
