package tv.solvinia.mytvonline.vod.tmdb.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import standin.StandIns;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.GetSeasonDetailResponse;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.entity.CastEntity;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.entity.ImageEntity;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.entity.MovieDetailEntity;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.entity.MovieEntity;
import tv.solvinia.mytvonline.vod.tmdb.model.Trailer;

/** The TMDB retrievers against the local server, with the ids the stand-in Xtream data carries. */
@RunWith(RobolectricTestRunner.class)
public class RetrieverTest {
    /**
     * Expected image paths are this prefix plus the server's file name, e.g. IMAGE +
     * "/tom_gray.jpg", so the retriever has to hand back full URLs.
     */
    private static final String IMAGE = "http://image.tmdb.org/t/p/original";

    private Application app;
    private Retriever retriever;
    private final Recorder recorder = new Recorder();

    /**
     * Keeps the last value each callback delivered; a field stays null until its callback runs,
     * which is what await waits on. Posters, the trailer's locale and the season number are
     * dropped.
     */
    static class Recorder extends Retriever.AbstractCallback {
        boolean configured;
        Retriever configuredWith;
        MovieDetailEntity detail;
        List<CastEntity> cast;
        List<ImageEntity> backdrops;
        Trailer trailer;
        List<MovieEntity> movies;
        GetSeasonDetailResponse season;

        @Override
        public void onConfigurationFinished(Retriever retriever) {
            // Set on every finished configuration, failed ones included, while configuredWith
            // holds the callback's argument; invalidIdsConfigureNothing expects that argument to
            // be null when nothing was configured.
            configured = true;
            configuredWith = retriever;
        }

        @Override
        public void onDetailUpdated(MovieDetailEntity detailEntity) {
            detail = detailEntity;
        }

        @Override
        public void onCreditsUpdated(List<CastEntity> entity) {
            cast = entity;
        }

        @Override
        public void onImagesUpdated(List<ImageEntity> backdrops, List<ImageEntity> posters) {
            this.backdrops = backdrops;
        }

        @Override
        public void onTrailerUpdated(Locale locale, Trailer trailer) {
            this.trailer = trailer;
        }

        @Override
        public void onMovieWithCastUpdated(List<MovieEntity> movieEntities) {
            movies = movieEntities;
        }

        @Override
        public void onSeasonDetailUpdated(int seasonNumber, GetSeasonDetailResponse response) {
            season = response;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StandIns.register(app);
    }

    @After
    public void tearDown() {
        if (retriever != null) {
            retriever.release();
        }
    }

    /**
     * Up to 400 rounds of idling the main looper and sleeping 25 ms, about 10 seconds, then fails
     * if the value is still null; the value is read once more after the loop, so an answer that
     * arrives during the last sleep still counts.
     */
    private <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 400 && value.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertNotNull("no answer from the retriever", value.get());
        return value.get();
    }

    /**
     * The callback is registered before configuration is called so that an early
     * onConfigurationFinished is not missed; mapping the flag to TRUE or null lets await wait on a
     * boolean.
     */
    private void configure(String provider, String category, String id) throws InterruptedException {
        retriever = new Retriever.Builder().build(app, provider);
        retriever.registerCallback(recorder);
        retriever.configuration(category, id);
        await(() -> recorder.configured ? Boolean.TRUE : null);
    }

    @Test
    public void movieDetailsComeFromTmdb() throws InterruptedException {
        configure("tmdb", "movie", "900001");
        assertSame(retriever, recorder.configuredWith);

        // The four requests go out together, and each answer lands in its own Recorder field, so
        // the awaits below do not depend on the order the answers arrive in.
        retriever.requestDetails(Locale.US);
        retriever.requestCredits();
        retriever.requestImages(Locale.ENGLISH);
        retriever.requestVideos(Locale.US);

        MovieDetailEntity detail = await(() -> recorder.detail);
        assertEquals("At night in a busy port, a customs officer tracks a smuggler from ship to ship.",
                detail.getOverview());
        assertEquals(7.4f, detail.getVote_average(), 0.001f);
        assertEquals(99, detail.getRuntime());

        List<CastEntity> cast = await(() -> recorder.cast);
        assertEquals("Tom Gray", cast.get(0).getName());
        assertEquals("Officer Reyes", cast.get(0).getCharacter());
        assertEquals(IMAGE + "/tom_gray.jpg", cast.get(0).getProfile_path());

        // images in the locale's language come first
        List<ImageEntity> backdrops = await(() -> recorder.backdrops);
        assertEquals(IMAGE + "/harbour_chase_back_en.jpg", backdrops.get(0).getFile_path());
        assertEquals(2, backdrops.size());

        Trailer trailer = await(() -> recorder.trailer);
        assertEquals("YouTube", trailer.getType());
        assertEquals("hc_trailer_01", trailer.getTrailerKey());
    }

    @Test
    public void imdbIdFindsTheTmdbMovie() throws InterruptedException {
        // An IMDb id is given here; the runtime of 110, not the 99 of movie 900001, shows that
        // configuration found a different TMDB movie through it.
        configure("imdb", "movie", "tt9900002");
        assertSame(retriever, recorder.configuredWith);

        retriever.requestDetails(Locale.US);
        assertEquals(110, await(() -> recorder.detail).getRuntime());
    }

    @Test
    public void seriesSeasonDetails() throws InterruptedException {
        configure("tmdb", "tv", "910001");
        assertSame(retriever, recorder.configuredWith);

        // The episode list is zero-based: index 1 holds episode number 2, and index 2 holds the
        // third episode.
        retriever.requestSeasonDetails(1, Locale.US);
        GetSeasonDetailResponse season = await(() -> recorder.season);
        assertEquals(IMAGE + "/lighthouse_s1.jpg", season.getPoster_path());
        assertEquals(3, season.getEpisodes().size());
        assertEquals("The Storm", season.getEpisodes().get(1).getName());
        assertEquals(2, season.getEpisodes().get(1).getEpisode_number());
        assertEquals(IMAGE + "/lighthouse_s1e3.jpg", season.getEpisodes().get(2).getStill_path());
    }

    @Test
    public void moviesWithCastGatherEveryPage() throws InterruptedException {
        configure("tmdb", "movie", "900001");
        // The first list delivered is the one taken, so it must already hold the movies of every
        // page, in this order.
        retriever.requestMoviesWithCast(Locale.US, 501);

        List<String> titles = new ArrayList<>();
        for (MovieEntity movie : await(() -> recorder.movies)) {
            titles.add(movie.getId() + " " + movie.getTitle());
        }
        assertEquals(List.of("900001 Harbour Chase", "900002 Desert Run", "900003 Sky Fortress"), titles);
    }

    @Test
    public void invalidIdsConfigureNothing() throws InterruptedException {
        configure("tmdb", "tv", "0");
        assertNull(recorder.configuredWith);

        // Cleared so that the await below waits for this second configuration of the same
        // retriever, not for the first one's callback.
        recorder.configured = false;
        retriever.configuration("movie", "n/a");
        await(() -> recorder.configured ? Boolean.TRUE : null);
        assertNull(recorder.configuredWith);

        // an imdb id the server does not know
        retriever.release();
        recorder.configured = false;
        configure("imdb", "movie", "tt0000000");
        assertNull(recorder.configuredWith);
        assertTrue(recorder.configured);
    }
}
