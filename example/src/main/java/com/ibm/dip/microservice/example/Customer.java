package com.ibm.dip.microservice.example;

/**
 * A customer of the example service; secureConfig.json lists its card number for field-level encryption.
 */
public class Customer {

	private String name;
	private String cardNumber;

	public Customer(String name, String cardNumber) {
		this.name = name;
		this.cardNumber = cardNumber;
	}

	@Override
	public String toString() {
		// Prints the card number as currently held, ciphertext after encryption.
		return "Customer [name=" + name + ", cardNumber=" + cardNumber + "]";
	}
}
