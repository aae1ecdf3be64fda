// Stand-in of the host platform (not its code): the host's part. Usage:
//   DATA.json ENTITY OPKEY TARGET [user=ID] [name=value ...]
// loads DATA.json into the store, runs the operation as user ID with those option variables on TARGET
// (comma-separated stored ids, @rows.json for rows to save, or - for none), prints the result and writes
// the store back to DATA.json.
package kd.bos.host;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class Runner {

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("usage: DATA.json ENTITY OPKEY TARGET [user=ID] [name=value ...]");
            System.exit(2);
        }
        OperationResult result = run(args);
        System.out.println("success: " + result.isSuccess());
        System.out.println("success ids: " + result.getSuccessPkIds());
        result.getAllErrorInfo().forEach(error -> System.out.println("error: " + error));
        result.getBillNos().forEach((pk, billNo) -> System.out.println("bill no: " + pk + " " + billNo));
        if (result.getMessage() != null) {
            System.out.println("message: " + result.getMessage());
        }
    }

    /** Runs one operation on the data file and writes the store back to it. */
    public static OperationResult run(String... args) throws IOException {
        File data = new File(args[0]);
        Store.read(data);
        OperateOption option = OperateOption.create();
        RequestContext.get().setCurrUserId(0L);
        for (int i = 4; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            if ("user".equals(pair[0])) {
                RequestContext.get().setCurrUserId(Long.parseLong(pair[1]));
            } else {
                option.setVariableValue(pair[0], pair.length > 1 ? pair[1] : "");
            }
        }
        OperationResult result = OperationServiceHelper.executeOperate(args[2], args[1], targets(args[1], args[3]), option);
        Store.write(data);
        return result;
    }

    private static Object[] targets(String entity, String target) throws IOException {
        List<Object> targets = new ArrayList<>();
        if (target.startsWith("@")) {
            for (com.fasterxml.jackson.databind.JsonNode node : new ObjectMapper().readTree(new File(target.substring(1)))) {
                DynamicObject row = Store.fromJson(EntityMetadataCache.getDataEntityType(entity), node, false);
                row.getDataEntityState().setFromDatabase(Store.load(entity, row.getLong("id")) != null);
                targets.add(row);
            }
        } else if (!"-".equals(target)) {
            for (String id : target.split(",")) {
                targets.add(Long.parseLong(id.trim()));
            }
        }
        return targets.toArray();
    }
}
