package net.garvetra.tso.hw.coinacceptor;

import net.garvetra.tso.hw.cashin.CashInDriver;

/**
 * Coin acceptor abstraction.
 */
public interface CoinAcceptorDriver extends CashInDriver {
}
