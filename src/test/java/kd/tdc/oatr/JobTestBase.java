package kd.tdc.oatr;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Runner;
import kd.bos.orm.Store;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Runs jobs through the runner on a copy of the example data. */
public abstract class JobTestBase {
    @TempDir
    Path dir;
    protected File data;

    @BeforeEach
    void copyData() throws IOException {
        data = dir.resolve("data.json").toFile();
        Files.copy(Paths.get("example/data.json"), data.toPath());
        Store.read(data);
    }

    /** Runs OPKEY on ENTITY for TARGET with "user=ID" / "name=value" options; the store then holds the result. */
    protected OperationResult run(String entity, String opKey, String target, String... options) throws IOException {
        return Runner.run(Stream.concat(Stream.of(data.getPath(), entity, opKey, target), Stream.of(options)).toArray(String[]::new));
    }

    /** Writes rows to save (a JSON array) to a file and returns the runner's @file target. */
    protected String rowsFile(String json) throws IOException {
        Path file = dir.resolve("rows" + System.nanoTime() + ".json");
        Files.write(file, json.getBytes(StandardCharsets.UTF_8));
        return "@" + file;
    }

    protected static DynamicObject row(String entity, long id) {
        return Store.load(entity, id);
    }

    /** Changes a stored row before the next run. */
    protected void edit(String entity, long id, Consumer<DynamicObject> change) throws IOException {
        Store.read(data);
        DynamicObject row = Store.load(entity, id);
        change.accept(row);
        Store.save(row);
        Store.write(data);
    }

    protected static String errors(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("|"));
    }
}
