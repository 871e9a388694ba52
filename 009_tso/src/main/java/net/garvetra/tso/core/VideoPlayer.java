/*
 * Finds a video playback backend at startup and forwards every playback call to it. startModule
 * scans the classpath of the system class loader for classes in Main's package plus ".video.spi",
 * subpackages included. It instantiates the first class found that implements PlayerSpi. If none
 * is found or instantiation fails, no backend is set and every method becomes a no-op returning a
 * neutral value.
 */
package net.garvetra.tso.core;

import com.google.common.reflect.ClassPath;

import java.awt.Canvas;
import java.awt.Component;
import java.io.IOException;

import javax.swing.JPanel;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;

/**	Service for playing video advertisements. Video player is abstracted by using SPI.
 * You can change a backend by putting a new SPI into 'net.garvetra.tso.video.spi' package.
 */
public class VideoPlayer implements AppModule {

	/**
	 * Stays null until startModule finds and instantiates a backend.
	 */
	private PlayerSpi spi;
	
	@Override
	public void preStartModule() {
		
	}

	@Override
	public void startModule() throws ConfigurationException {
		try {
			String prefix = Main.class.getPackage().getName() + ".video.spi";
			ClassPath cp = ClassPath.from(
					ClassLoader.getSystemClassLoader());
			Class<?> spiClazz = null;
			// If several classes qualify, the scan order decides which one is used.
			for (ClassPath.ClassInfo ci : cp.getAllClasses()) {
				if (!ci.getPackageName().startsWith(prefix))
					continue;
				try {
					// Class.forName loads and initializes every class under the scanned package,
					// not only the backend.
					Class<?> clazz = Class.forName(ci.getName());
					if (PlayerSpi.class.isAssignableFrom(clazz)) {
						spiClazz = clazz;
						break;
					}
				} catch (ClassNotFoundException ex) {
					Main.logger.warn("Error discovering video player SPI class", ex);
				}
			}
			if (spiClazz != null) {
				Main.logger.info("Found video SPI: {}", spiClazz.getName());
				try {
					// newInstance needs an accessible no-argument constructor. An abstract class
					// or interface that matches fails here, is logged, and leaves no backend.
					spi = (PlayerSpi) spiClazz.newInstance();
				} catch (Exception ex) {
					Main.logger.error("Error instantiating video SPI object", ex);
				}
			}
		} catch(IOException e) {
			Main.logger.warn("Error discovering video player SPI class", e);
		}
	}

	@Override
	public void stopModule() {
		
	}
	
	public void startPlaying(String url) {
		if(spi != null) spi.startPlaying(url);
	}
	
	public void continuePlaying(long seek) {
		if(spi != null) spi.continuePlaying(seek);
	}
	
	public void stopPlaying() {
		if(spi != null) spi.stopPlaying();
	}
	
	public long pausePlaying() {
		// Returns 0 when there is no backend.
		if(spi != null) return  spi.pausePlaying();
		else return 0;
	}
	
	public void setVideoSurface(Canvas newVideoSurface) {
		if(spi != null) spi.setVideoSurface(newVideoSurface);
	}
	
	public boolean isPlaying() {
		if(spi != null) return spi.isPlaying();
		else return false;
	}
	
	public void setFullScreen(boolean full) {
		if(spi != null) spi.setFullScreen(full);
	}
	
	public void setCustomOption(String option, Object value) {
		if(spi != null) spi.setCustomOption(option, value);
	}
	
	public void setReadyForPlaying(boolean ready) {
		if(spi != null) spi.setReadyForPlaying(ready);
	}
	
	public void removeCustomOption(String option) {
		if(spi != null) spi.removeCustomOption(option);
	}
	
	public Component getPlayerComponent() {
		// Without a backend, each call returns a new empty panel, so callers still get a component
		// to place.
		if(spi != null) return spi.getPlayerComponent();
		else return new JPanel();
	}
	
	/**
	 * Backend contract. An implementation is found only if it lives under the scanned package and
	 * has a no-argument constructor.
	 */
	public interface PlayerSpi {
		
		void startPlaying(String url);
		
		void continuePlaying(long seek);
		
		void stopPlaying();
		
		long pausePlaying();
		
		void setVideoSurface(Canvas newVideoSurface);
		
		boolean isPlaying();
		
		void setFullScreen(boolean full);
		
		void setCustomOption(String option, Object value);
		
		void setReadyForPlaying(boolean ready);
		
		void removeCustomOption(String option);
		
		Component getPlayerComponent();
	}
}
