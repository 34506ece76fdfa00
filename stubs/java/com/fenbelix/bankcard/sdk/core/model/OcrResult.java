/* Stands for the bank-card SDK's recognition result (outside code): the card's fields as the engine read them. */
package com.fenbelix.bankcard.sdk.core.model;

import java.io.Serializable;

public class OcrResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String num, card, cardType, cardName, bankName, nameCode;
	private int[] cardRect, charCodes;

	public String getNum()
	{
		return num;
	}

	public void setNum(String num)
	{
		this.num = num;
	}

	public void setCard(String card)
	{
		this.card = card;
	}

	public void setCardRect(int[] cardRect)
	{
		this.cardRect = cardRect;
	}

	public void setCharCodes(int[] charCodes)
	{
		this.charCodes = charCodes;
	}

	public String getCardType()
	{
		return cardType;
	}

	public void setCardType(String cardType)
	{
		this.cardType = cardType;
	}

	public String getCardName()
	{
		return cardName;
	}

	public void setCardName(String cardName)
	{
		this.cardName = cardName;
	}

	public String getBankName()
	{
		return bankName;
	}

	public void setBankName(String bankName)
	{
		this.bankName = bankName;
	}

	public String getNameCode()
	{
		return nameCode;
	}

	public void setNameCode(String nameCode)
	{
		this.nameCode = nameCode;
	}
}
